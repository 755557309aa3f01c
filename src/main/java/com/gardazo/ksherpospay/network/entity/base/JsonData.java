package com.gardazo.ksherpospay.network.entity.base;

import android.text.TextUtils;

/**
 * Base of objects read from one JSON text. The constructor keeps the text and runs the subclass's
 * parse() at once, so subclass fields must not have initialisers (they would overwrite the parsed
 * values).
 */
public abstract class JsonData {

    protected String jsonContent;
    private boolean mParseOK;

    /**
     * Null or empty content is not parsed and counts as a failed parse.
     */
    public JsonData(String content) {
        jsonContent = content;
        mParseOK = !TextUtils.isEmpty(content) && parse();
    }

    /**
     * Reads the fields from jsonContent; returns false when it is not usable.
     */
    protected abstract boolean parse();

    public boolean isParseOK() {
        return mParseOK;
    }
}
