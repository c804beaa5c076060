/*
 * Checks RsaDecryptor on a freshly generated 1024-bit RSA pair. The private key goes in as MIME
 * Base64 text of its encoded form. The payload is encrypted chunk by chunk with PKCS#1 padding,
 * and the concatenated blocks must decrypt back to the original text. A second test checks that
 * Base64Decoder skips line breaks and stops at padding.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;

/** D24: the ad payload key and its decryption, on a key pair made here. */
public class RsaDecryptorTest {

    @Test
    public void decryptsMultiBlockPayloadWithBase64Key() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives 128-byte cipher blocks, and PKCS#1 v1.5 padding allows at most 117
        // plaintext bytes per block, so 100-byte chunks fit.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String pem = Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded());
        // Empty key text is rejected and reports false.
        assertFalse(RsaDecryptor.setKeyText(""));
        RsaDecryptor.setKeyText(pem);

        // The text is 8 + 12 × 20 + 5 + 2 = 255 bytes, which the loop splits into chunks of 100,
        // 100 and 55, giving three 128-byte blocks to decrypt.
        String text = "{\"ads\":[" + "\"poster-0123456789\",".repeat(12) + "\"end\"]}";
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < plain.length; i += 100) {
            encrypted.write(cipher.doFinal(plain, i, Math.min(100, plain.length - i)));
        }
        assertEquals(text, RsaDecryptor.decrypt(encrypted.toByteArray()));
    }

    @Test
    public void base64SkipsForeignCharactersAndStopsAtPadding() {
        // CR and LF are skipped, leaving "TWFu", which decodes to "Man".
        assertArrayEquals("Man".getBytes(StandardCharsets.US_ASCII), Base64Decoder.decode("TW\r\nFu"));
        // "TWE=" gives "Ma", and the characters after the padding are ignored.
        assertArrayEquals("Ma".getBytes(StandardCharsets.US_ASCII), Base64Decoder.decode("TWE=TWFu"));
    }
}
