package com.privodex.swas.utils;

import java.io.ByteArrayOutputStream;

/**
 *
 * Output stream collecting what is written to it; toString() returns the text
 */
public class StringOutputStream extends ByteArrayOutputStream {
}
