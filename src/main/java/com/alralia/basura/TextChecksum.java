package com.alralia.basura;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

// A 32-bit checksum of a text: CRC-32 over its UTF-8 bytes.
public class TextChecksum extends CRC32 {
    public void updateText(String text) {
        update(text.getBytes(StandardCharsets.UTF_8));
    }
}
