package com.peldavio.fattybooth;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Input stream whose skip keeps skipping until n bytes are skipped or the stream stops advancing. */
class PatchInputStream extends FilterInputStream {
    public PatchInputStream(InputStream inputStream) {
        super(inputStream);
    }

    /**
     * Returns 0 for n of zero or less. A count below n means the wrapped stream skipped nothing on
     * its last call.
     */
    @Override
    public long skip(long n) throws IOException {
        long m = 0L;
        while (m < n) {
            long _m = in.skip(n - m);
            if (_m == 0L)
                break;
            m += _m;
        }
        return m;
    }
}
