/*
 * Wraps a Gson instance bound to one target Type: parse reads JSON from a string or a file into
 * mData, and getElement returns it, so parse must run first. Gson and IO errors are printed and
 * swallowed, leaving mData at its previous value, which is null for a new parser.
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

public class ADXMediaParser<T> {

    protected Gson mGson;
    protected Type mType;
    protected T mData;

    public ADXMediaParser(Type type) {
        mType = type;
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeNulls();
        mGson = gsonBuilder.create();
    }

    public T getElement() {
        return mData;
    }

    /**
     * Does nothing when the path is missing or is a directory; try-with-resources closes the
     * reader even when Gson throws.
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
