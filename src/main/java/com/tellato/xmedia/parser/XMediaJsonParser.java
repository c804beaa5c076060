/*
 * Converts raw response bytes from each endpoint into the matching Return element. Every method
 * decodes the bytes as UTF-8, logs the text through APILogUtil.d, builds a TypeToken for its
 * element class and parses with a fresh XMediaParser via parseWithResult. Three methods also store
 * credentials in XMediaApiUtil: parse saves token and accessToken when non-empty, parseLoginRel
 * always saves accessToken and saves token only when isThird is true, and parseWeMediaReturn saves
 * a non-empty token. Malformed JSON gives null from every method, since XMediaParser swallows Gson
 * errors.
 */
package com.tellato.xmedia.parser;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.tellato.xmedia.elements.ReturnATVElement;
import com.tellato.xmedia.elements.ReturnAppUpgradeElement;
import com.tellato.xmedia.elements.ReturnArticleElement;
import com.tellato.xmedia.elements.ReturnDefaultElement;
import com.tellato.xmedia.elements.ReturnGlobalSearchElement;
import com.tellato.xmedia.elements.ReturnIndustryElement;
import com.tellato.xmedia.elements.ReturnIntegralElement;
import com.tellato.xmedia.elements.ReturnMessageElement;
import com.tellato.xmedia.elements.ReturnMusicElement;
import com.tellato.xmedia.elements.ReturnPictureElement;
import com.tellato.xmedia.elements.ReturnSMSElement;
import com.tellato.xmedia.elements.ReturnShopElement;
import com.tellato.xmedia.elements.ReturnWeMediaElement;
import com.tellato.xmedia.requester.APILogUtil;
import com.tellato.xmedia.requester.XMediaApiUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

public class XMediaJsonParser {

    private static final String TAG = "XMediaJsonParser";

    /**
     * Runs the parser and casts its element unchecked to whatever type the caller assigns it to; a
     * mismatch between the TypeToken and that type would only surface as a ClassCastException at
     * the assignment.
     */
    private <T> T parseWithResult(String result, XMediaParser<?> parser) {
        parser.parse(result);
        return (T) parser.getElement();
    }

    public ReturnDefaultElement parse(byte[] data) {
        try {
            // new String(byte[], String) declares UnsupportedEncodingException, the only checked
            // exception here; JSON errors never reach this catch because XMediaParser handles them
            // itself.
            String result = new String(data, "UTF-8");
            APILogUtil.d(TAG, result);

            // The anonymous TypeToken subclass captures the type at runtime; for a non-generic
            // class like this it is equivalent to passing ReturnDefaultElement.class.
            Type type = new TypeToken<ReturnDefaultElement>() {
            }.getType();

            ReturnDefaultElement element = parseWithResult(result, new XMediaParser<ReturnDefaultElement>(type));

            // The two tokens are saved independently, so a response carrying only accessToken
            // keeps the stored user token, and an empty or missing value is never passed on.
            if (element != null && !TextUtils.isEmpty(element.token)) {
                // 保存得到的新token
                XMediaApiUtil.setUserToken(element.token);
            }

            if (element != null && !TextUtils.isEmpty(element.accessToken)) {
                // 保存得到的新token
                XMediaApiUtil.setAccessToken(element.accessToken);
            }

            // Returns the element even when no token was present; callers get null only when
            // decoding or parsing failed.
            return element;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Pure parse with no side effects; the same holds for every method from here through
     * parseUpgradeReturn, each differing only in its element type.
     */
    public ReturnATVElement parseATVReturn(byte[] data) {
        try {
            String result = new String(data, "UTF-8");
            APILogUtil.d(TAG, result);

            Type type = new TypeToken<ReturnATVElement>() {
            }.getType();

            ReturnATVElement element = parseWithResult(result, new XMediaParser<ReturnATVElement>(type));

            return element;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public ReturnArticleElement parseArticleReturn(byte[] data) {
        try {
            String result = new String(data, "UTF-8");
            APILogUtil.d(TAG, result);

            Type type = new TypeToken<ReturnArticleElement>() {
            }.getType();

            ReturnArticleElement element = parseWithResult(result, new XMediaParser<ReturnArticleElement>(type));

            return element;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The decoded text is passed to APILogUtil.d before parsing, so a body that fails to parse is
     * still handed to the logger.
     */
    public ReturnGlobalSearchElement parseGlobalSearchReturn(byte[] data) {
        try {
            String result = new String(data, "UTF-8");
            APILogUtil.d(TAG, result);

            Type type = new TypeToken<ReturnGlobalSearchElement>() {
            }.getType();

            ReturnGlobalSearchElement element = parseWithResult(result, new XMediaParser<ReturnGlobalSearchElement>(type));

            return element;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public ReturnIndustryElement parseIndustryReturn(byte[] data) {
        try {
            String result = new String(data, "UTF-8");
            APILogUtil.d(TAG, result);

            Type type = new TypeToken<ReturnIndustryElement>() {
            }.getType();

            ReturnIndustryElement element = parseWithResult(result, new XMediaParser<ReturnIndustryElement>(type));

            return element;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public ReturnIntegralElement parseIntegralReturn(byte[] data) {
        try {
            String result = new String(data, "UTF-8");
            APILogUtil.d(TAG, result);

            Type type = new TypeToken<ReturnIntegralElement>() {
            }.getType();

            ReturnIntegralElement element = parseWithResult(result, new XMediaParser<ReturnIntegralElement>(type));

            return element;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unlike parse, the values are written without an emptiness check: accessToken is passed on
     * even when null or empty, and token is passed on only when isThird is true.
     */
    public ReturnDefaultElement parseLoginRel(byte[] data, boolean isThird) {
        try {
            String result = new String(data, "UTF-8");
            APILogUtil.d(TAG, result);

            Type type = new TypeToken<ReturnDefaultElement>() {
            }.getType();

            ReturnDefaultElement element = parseWithResult(result, new XMediaParser<ReturnDefaultElement>(type));
            // With isThird false and a response carrying both tokens, only accessToken is saved;
            // with isThird true, both are saved exactly as received.
            if (element != null && isThird) {
                XMediaApiUtil.setUserToken(element.token);
            }

            if (element != null) {
                XMediaApiUtil.setAccessToken(element.accessToken);
            }

            return element;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public ReturnMessageElement parseMessageReturn(byte[] data) {
        try {
            String result = new String(data, "UTF-8");
            APILogUtil.d(TAG, result);

            Type type = new TypeToken<ReturnMessageElement>() {
            }.getType();

            ReturnMessageElement element = parseWithResult(result, new XMediaParser<ReturnMessageElement>(type));

            return element;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public ReturnMusicElement parseMusicReturn(byte[] data) {
        try {
            String result = new String(data, "UTF-8");
            APILogUtil.d(TAG, result);

            Type type = new TypeToken<ReturnMusicElement>() {
            }.getType();

            ReturnMusicElement element = parseWithResult(result, new XMediaParser<ReturnMusicElement>(type));

            return element;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public ReturnPictureElement parsePictureReturn(byte[] data) {
        try {
            String result = new String(data, "UTF-8");
            APILogUtil.d(TAG, result);

            Type type = new TypeToken<ReturnPictureElement>() {
            }.getType();

            ReturnPictureElement element = parseWithResult(result, new XMediaParser<ReturnPictureElement>(type));

            return element;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public ReturnSMSElement parseSMSReturn(byte[] data) {
        try {
            String result = new String(data, "UTF-8");
            APILogUtil.d(TAG, result);

            Type type = new TypeToken<ReturnSMSElement>() {
            }.getType();

            ReturnSMSElement element = parseWithResult(result, new XMediaParser<ReturnSMSElement>(type));

            return element;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public ReturnShopElement parseShopReturn(byte[] data) {
        try {
            String result = new String(data, "UTF-8");
            APILogUtil.d(TAG, result);

            Type type = new TypeToken<ReturnShopElement>() {
            }.getType();

            ReturnShopElement element = parseWithResult(result, new XMediaParser<ReturnShopElement>(type));

            return element;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null return here means either unparseable JSON or a decoding failure; the two cases are
     * not told apart.
     */
    public ReturnAppUpgradeElement parseUpgradeReturn(byte[] data) {
        try {
            String result = new String(data, "UTF-8");
            APILogUtil.d(TAG, result);

            Type type = new TypeToken<ReturnAppUpgradeElement>() {
            }.getType();

            ReturnAppUpgradeElement element = parseWithResult(result, new XMediaParser<ReturnAppUpgradeElement>(type));

            return element;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only the user token is saved here; any accessToken in the response is not passed to
     * XMediaApiUtil, unlike in parse and parseLoginRel.
     */
    public ReturnWeMediaElement parseWeMediaReturn(byte[] data) {
        try {
            String result = new String(data, "UTF-8");
            APILogUtil.d(TAG, result);

            Type type = new TypeToken<ReturnWeMediaElement>() {
            }.getType();

            ReturnWeMediaElement element = parseWithResult(result, new XMediaParser<ReturnWeMediaElement>(type));
            if (element != null && !TextUtils.isEmpty(element.token)) {
                XMediaApiUtil.setUserToken(element.token);
            }

            return element;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }
}
