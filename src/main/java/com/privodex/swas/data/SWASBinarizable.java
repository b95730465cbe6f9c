package com.privodex.swas.data;

import java.io.ByteArrayInputStream;

/**
 *
 * Interface designed to be implemented by object which needs binary data
 * exchange
 */
public interface SWASBinarizable {

    /**
     * transform the structure of the object in a binary chunk of data
     *
     * @return a byte array containing the binary data
     */
    public byte[] toSWASBytes();

    /**
     * interface designed to provide a stream of byte that contains binary data
     * of the object implementing the interface
     *
     * @return a ByteArrayInputStream representing the binary serialization of
     * the current object
     */
    public ByteArrayInputStream getByteStream();
}
