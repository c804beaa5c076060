package listener;

/**
 * Receives a value that one of the profile editors confirmed.
 */
public interface AccountEditListener {

    void setPhone(String phone);

    void setNickName(String nickName);

    void setMale(boolean male);

    void setEmail(String email);

    void setBirth(String birth);
}
