/*
 * Decrypts RSA ciphertext into a string using a private key kept in static state. setKeyText
 * stores Base64 key text, and on every decrypt call loadPrivateKey decodes it with Base64Decoder
 * into a PKCS#8 key. decrypt runs the cipher in one call, or block by block through
 * doFinalInBlocks for inputs of 256 bytes or more. Until setKeyText succeeds, decrypt returns
 * null. When keyFile is set it takes precedence over keyText, and its lines are read with PEM
 * armor lines dropped.
 */
package app.crypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class RsaDecryptor {

    private static String keyText;
    private static File keyFile;

    static {
        keyText = "";
    }

    /**
     * Splits the input into 128-byte blocks; the last call takes everything from its offset to the
     * end. A 300-byte input gives chunkCount 2: one 128-byte call, then one of 172 bytes. The
     * output reserves 128 bytes per block, and each decrypted block is written right after the
     * previous one, so any unused space stays zero at the end.
     */
    private static byte[] doFinalInBlocks(byte[] encrypted, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException, ShortBufferException {
        int chunkCount = encrypted.length/128;
        byte[] decrypted = new byte[chunkCount*128];
        int dOffset = 0;
        int eOffset = 0;
        int eLen = 0;

        for (int i = 0; i < chunkCount; i++) {
            if (i < chunkCount-1) {
                dOffset += cipher.doFinal(encrypted, eOffset, 128, decrypted, dOffset);
                eOffset += 128;
            } else {
                eLen = encrypted.length - eOffset;
                dOffset += cipher.doFinal(encrypted, eOffset, eLen, decrypted, dOffset);
            }
        }
        return decrypted;
    }

    public static String decrypt(byte[] encrypted) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        if (encrypted == null) {
            return null;
        } else {
            RSAPrivateKey rsaKey = loadPrivateKey();
            if (rsaKey == null) {
                return null;
            } else {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                // Mode 2 is Cipher.DECRYPT_MODE.
                cipher.init(2, rsaKey);
                // Inputs under 256 bytes, such as one 128-byte block, go through a single doFinal.
                byte[] decrypted = encrypted.length /128 > 1 ? doFinalInBlocks(encrypted, cipher) : cipher.doFinal(encrypted);
                String result = "";

                // Zero bytes are dropped, including the zero tail left by doFinalInBlocks. Every
                // other byte becomes one char of value 0..255, so multi-byte text is not
                // reassembled.
                for (int i = 0; i < decrypted.length; ++i) {
                    if (decrypted[i] != 0) {
                        result = result + (char) (decrypted[i] & 0xFF);
                    }
                }

                return result;
            }
        }
    }

    private static RSAPrivateKey loadPrivateKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        if (keyFile == null && keyText.isEmpty()) {
            return null;
        } else {
            byte[] pkcs8KeyBytes = Base64Decoder.decode(keyFile != null ? readKeyFile(keyFile) : keyText);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8KeyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return (RSAPrivateKey) kf.generatePrivate(keySpec);
        }
    }

    /**
     * Null or empty text leaves the stored key unchanged and returns false; otherwise keyFile is
     * cleared so the text is used.
     */
    public static boolean setKeyText(String text) {
        if (text != null && !text.isEmpty()) {
            keyText = text;
            keyFile = null;
            return true;
        } else {
            return false;
        }
    }

    public static boolean isNonEmpty(String content) {
        return content != null && !content.isEmpty();
    }

    private static String readKeyFile(File keyFile) throws IOException  {
        InputStream fis = new FileInputStream(keyFile);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        StringBuilder sb = new StringBuilder();

        while(true) {
            String line = br.readLine();
            if (line == null) {
                fis.close();
                br.close();
                return sb.toString();
            }
            // skip blank lines and PEM header/footer lines
            if (line.isEmpty() || line.charAt(0) == '-') {
                continue;
            }
            sb.append(line);
            // Lines are joined with '\r', which Base64Decoder skips because its table marks that
            // byte -1.
            sb.append('\r');
        }
    }
}
