/*
 * Encrypts and decrypts text with AES/CBC using a key and IV held as strings, and converts between
 * bytes and lowercase hex. The cipher has no padding, so encrypt pads the text with spaces to a
 * multiple of 16 bytes and decrypt returns the bytes with that padding still on. The one Cipher is
 * re-initialised on each call.
 */
package com.velnevan;

import android.util.Log;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MCrypt {
    private String iv = "REPLACE_WITH_IV_";
    private SecretKeySpec keyspec;

    private String SecretKey = "REPLACE_WITH_KEY";

    private IvParameterSpec ivspec;

    private Cipher cipher;



    public MCrypt()
    {

        ivspec = new IvParameterSpec(iv.getBytes());

        keyspec = new SecretKeySpec(SecretKey.getBytes(), "AES");

        try {
            // If the transformation is unavailable the exception is dropped and cipher stays null,
            // so encrypt and decrypt then return null.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        }
    }





    public byte[] encrypt(String text) throws Exception
    {
        // Null or empty input throws; failures inside the try below are logged and give null.
        if(text == null || text.length() == 0)
            throw new Exception("Empty string");

        byte[] encrypted = null;

        try {
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

            encrypted = cipher.doFinal(padString(text).getBytes("utf-8"));
        } catch (Exception e)
        {
          Log.e("Mc", "encrypt", e);
        }


        return encrypted;
    }

    public byte[] decrypt(String code) throws Exception
    {
        if(code == null || code.length() == 0)
            throw new Exception("Empty string");

        byte[] decrypted = null;

        try {
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            decrypted = cipher.doFinal(hexToBytes(code));
        } catch (Exception e)
        {

        }
        return decrypted;
    }

    public String bytesToHex(byte[] data)
    {
        if (data==null)
        {
            return null;
        }

        int len = data.length;
        String str = "";
        for (int i=0; i<len; i++) {
            // A leading zero keeps every byte at two digits: 0x0a gives 0a, 0xff gives ff.
            if ((data[i]&0xFF)<16)
                str = str + "0" + java.lang.Integer.toHexString(data[i]&0xFF);
            else
                str = str + java.lang.Integer.toHexString(data[i]&0xFF);
        }
        return str;
    }

    public byte[] hexToBytes(String str) {
        if (str==null) {
            return null;
        } else if (str.length() < 2) {
            return null;
        } else {
            // An odd-length string drops its last character, so abc gives the single byte 0xab.
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int i=0; i<len; i++) {
                buffer[i] = (byte) Integer.parseInt(str.substring(i*2,i*2+2),16);
            }
            return buffer;
        }
    }


    private String padString(String source)
    {
        char paddingChar = ' ';
        int size = 16;
        // Counts UTF-8 bytes, as the cipher needs a byte multiple of 16: 20 bytes get 12 spaces,
        // making 32; 16 bytes get a full 16, since x is 0.
        int x = source.getBytes(java.nio.charset.StandardCharsets.UTF_8).length % size;
        int padLength = size - x;

        for (int i = 0; i < padLength; i++)
        {
            source += paddingChar;
        }

        return source;
    }
}
