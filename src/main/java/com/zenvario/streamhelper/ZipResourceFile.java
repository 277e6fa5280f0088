package com.zenvario.streamhelper;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The main expansion file: a zip whose entries are read as streams that reset() to their start. */
public class ZipResourceFile {

    private final ZipFile zip;

    public ZipResourceFile(String zipFileName) throws IOException {
        zip = new ZipFile(zipFileName);
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = zip.getEntry(assetPath);
        if (entry == null)
            throw new FileNotFoundException(assetPath);
        try (InputStream in = zip.getInputStream(entry)) {
            return new ByteArrayInputStream(in.readAllBytes());
        }
    }
}
