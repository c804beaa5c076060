package com.xmedia.crypto.jni;

/**
 * Stand-in for the vendor's native crypto library (JNI), which no registry serves. The native code
 * hands the app an RSA key pair; here the pair is a 1024-bit one made for this project: the private
 * key as base64 PKCS#8, the public key as base64 X.509. The stand-in ad server encrypts with the
 * public key.
 */
public class JNICryptoAPI {
    public static String sRPriKey = "MIICdQIBADANBgkqhkiG9w0BAQEFAASCAl8wggJbAgEAAoGBALJ4nau0uXWVt4xhTGXq9nC7O5c2"
            + "7zMaLs38M/r8Bv0t//RNxI9B4LzEa07w4U2vb1/jTERv5jY62yyIpZ5S7bN/5AH20636YXm9gFj2"
            + "79Mm3kxN542XmI4378L+khJhi+cPKL7qnpKK8Ntm2AntU0FKFSR6KAxXP2i1cX5ISTWrAgMBAAEC"
            + "gYAGFs9qWFQritwkUf2FTKrz1a+GzT0EBVSrentbiNXENZmSAEVAjgLY7eqrWtSVDfNC1kJ340l7"
            + "eC6aKl9cM4AgnRl351FGGeV3Wd5aIJs9pq4tuQ/n+tOuwvBnJYBULKSx1loN+YrnskbVhOYFNSgQ"
            + "o7CnVB9cwpeiQgn070q5oQJBANrX6CadmMWkVlfbAlKRtKrMBuDCHBK1MAdMqGMuJz78yyBcEtlL"
            + "/Sb1KdPf2HAfBc1GZR4+uGf38rRg6yxQed8CQQDQxesC6PunvImZM06EnJnqAF1TxZxBJgxfcd0F"
            + "sn7x6mrPq6lds4eENWuJZ7HP8v8QlLLnvUM5bHVazOn6lFW1AkACZ3zVb8XN5hBMxssvvQoPFk69"
            + "CWTlj7gHXIA9FrS3rG9O27QZTwxo8SiUe1EVakHWD3/s5SOBgOfZs3bh9cBhAkB8GBiwGyJyuquj"
            + "Z47VXmxSXjMbN0vAocga94hj+YxhaXBhzmyWqL71g/dOrldP/uVDys9o1ePefyxmc4TkkEU9AkAo"
            + "l7/PhEmMrn96v7lwR/Y3W2HmRkUREymsDDvIcD6RPRIctORo//ZF11SyaGyReRAGzKJ1juCJu5DV"
            + "Fd7/v1Bi";

    public static String sRPubKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCyeJ2rtLl1lbeMYUxl6vZwuzuXNu8zGi7N/DP6"
            + "/Ab9Lf/0TcSPQeC8xGtO8OFNr29f40xEb+Y2OtssiKWeUu2zf+QB9tOt+mF5vYBY9u/TJt5MTeeN"
            + "l5iON+/C/pISYYvnDyi+6p6SivDbZtgJ7VNBShUkeigMVz9otXF+SEk1qwIDAQAB";
}
