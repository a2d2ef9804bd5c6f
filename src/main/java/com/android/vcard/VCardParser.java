package com.android.vcard;

import com.android.vcard.exception.VCardException;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Parses vCard data and hands it to a {@link VCardInterpreter}.
 * </p>
 */
public interface VCardParser {
    
    /**
     * try to parse vCards.
     *
     * @param is
     *            {@link InputStream} dispatched with vCard content.
     * @param charset
     *            Charset for the stream.
     * @param builder
     *            {@link VCardInterpreter} which constructs data structure.
     * @throws IOException
     *             Thrown when the reader throw the same exception.
     * @throws VCardException
     *             Thrown when the vCard can't be parsed.
     */
    void parse(InputStream is, String charset, VCardInterpreter builder, boolean canceled) throws IOException, VCardException;
    /**
     * Shorter form of parse that takes no charset and no cancel flag; it reports errors through
     * the same two exceptions as the full form.
     */
    void parse(InputStream is, VCardInterpreter builder) throws IOException, VCardException;

    /* stops the parsing */
    void cancel();
}
