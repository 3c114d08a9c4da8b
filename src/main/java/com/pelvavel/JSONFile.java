/*
 * Holds a server file reply as Base64 text plus a declared byte size, and decodes it into a String
 * or into a new temporary file.
 */
package com.pelvavel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.axis.encoding.Base64;

public class JSONFile {
    public int size;
    public String content;

    public String getContent() {
        return new String(Base64.decode(content));
    }

    public File createTempFile() throws IOException {
        final File tempFile = File.createTempFile("download", ".tmp");
        final FileOutputStream out = new FileOutputStream(tempFile);
        final byte[] decode = Base64.decode(content);
        out.write(decode);
        // pad with zero bytes up to the declared size
        if (decode.length < size) {
            // Example: size 10 with 6 decoded bytes writes 6 bytes then 4 zeros; a longer decode
            // is written in full, not truncated.
            out.write(new byte[size - decode.length]);
        }
        out.close();
        return tempFile;
    }

}
