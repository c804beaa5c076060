/*
 * Turns a raw UTF-8 ad response into a ReturnADElement. The outer JSON must carry resultCode and
 * description. A non-empty body is unwrapped and handed to an ADXMediaParser through
 * parseWithResult. A non-empty sign in the parsed detail is passed to
 * ADXMediaApiUtil.setDeviceSign. A missing required key or any exception yields null.
 */
package com.tellato.xmedia.parser;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.tellato.xmedia.elements.ElementADInfo;
import com.tellato.xmedia.elements.ReturnADElement;
import com.tellato.xmedia.requester.ADAPILogUtil;
import com.tellato.xmedia.requester.ADXMediaApiUtil;

import app.crypto.Base64Decoder;
import app.crypto.RsaDecryptor;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class ADXMediaJsonParser {

    private static final String TAG = "XMediaJsonParser";

    /**
     * Runs the parser on the text and casts its element unchecked to the caller's type; because
     * the parser swallows Gson errors, a fresh parser gives null on bad input.
     */
    private <T> T parseWithResult(String result, ADXMediaParser<?> parser) {
        parser.parse(result);
        return (T) parser.getElement();
    }

    public ReturnADElement parseADReturn(byte[] data) {
        try {
            String result = new String(data, "UTF-8");
            ADAPILogUtil.d(TAG, result);

            ReturnADElement resultElement = new ReturnADElement();

            JSONObject js = new JSONObject(result);

            // Both header keys are mandatory: a missing key returns null, and a non-numeric
            // resultCode makes getInt throw JSONException, which also ends in null.
            if (js.has("resultCode")) {
                resultElement.resultCode = js.getInt("resultCode");
            } else {
                return null;
            }

            if (js.has("description")) {
                resultElement.description = js.getString("description");
            } else {
                return null;
            }

            // A missing or empty body is not an error; the element is still returned, with
            // adDetail never assigned.
            if (js.has("body")) {
                String body = js.getString("body");
                if (!TextUtils.isEmpty(body)) {
                    // The body is decoded, decrypted and decoded again before it is parsed as JSON
                    byte[] base64Result = Base64Decoder.decode(body);
                    String decrypted = RsaDecryptor.decrypt(base64Result);
                    byte[] ret = Base64Decoder.decode(decrypted);

                    String ret_body = new String(ret, "UTF-8");
                    ADAPILogUtil.d(TAG, ret_body);

                    resultElement.adDetail = new ElementADInfo();

                    Type type = new TypeToken<ElementADInfo>() {
                    }.getType();

                    // If the decrypted text is not valid JSON for ElementADInfo, adDetail becomes
                    // null, but the element is still returned.
                    resultElement.adDetail = parseWithResult(ret_body, new ADXMediaParser<ElementADInfo>(type));
                    if (resultElement.adDetail != null && !TextUtils.isEmpty(resultElement.adDetail.sign)) {
                        ADXMediaApiUtil.setDeviceSign(resultElement.adDetail.sign);
                    }

                }
            }

            return resultElement;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
