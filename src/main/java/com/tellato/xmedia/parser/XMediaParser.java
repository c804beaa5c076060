/*
 * Binds a Gson instance to one target Type and keeps the last parsed value in mData: parse fills
 * it from a string or a file, and getElement reads it back, so parse must run first. Gson and IO
 * errors are printed and not rethrown, so a failed parse leaves mData as it was, null for a new
 * instance.
 */
package com.tellato.xmedia.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;

public class XMediaParser<T> {

    protected Gson mGson;
    protected Type mType;
    protected T mData;

    public XMediaParser(Type type) {
        mType = type;
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeNulls();
        mGson = gsonBuilder.create();
    }

    public T getElement() {
        return mData;
    }

    /**
     * A path that does not exist or is not a regular file is silently skipped; the reader is
     * closed by try-with-resources whether or not Gson succeeds.
     */
    public void parse(File file) {
        try {
            if (file.exists() && file.isFile()) {
                try (FileReader reader = new FileReader(file)) {
                    mData = mGson.fromJson(reader, mType);
                }
            }
        } catch (JsonIOException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void parse(String result) {
        try {
            mData = mGson.fromJson(result, mType);
        } catch (JsonIOException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }
}
