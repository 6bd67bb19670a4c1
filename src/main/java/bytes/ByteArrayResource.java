package bytes;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

/**
 * A simple {@link Resource} implementation for a byte array.
 */
public class ByteArrayResource implements Resource<byte[]> {
    /**
     * The array is held by reference and recycle does nothing, so the data lives as long as this
     * object does.
     */
    private final byte[] data;

    public ByteArrayResource(byte[] data) {
        this.data = Preconditions.checkNotNull(data);
    }

    /**
     * Returns the original byte[] passed to this {@link ByteArrayResource} instance.
     */
    @Override
    public byte[] get() {
        // Changes to the returned array also change what later calls to get() see.
        return data;
    }

    /**
     * @return Always returns the size of the wrapped byte array.
     */
    @Override
    public int getSize() {
        return data.length;
    }

    @Override
    public Class getResourceClass() {
        return byte[].class;
    }

    /**
     * No-Op.
     * No cleanup needs to occur for data backed by a single byte array in memory.
     */
    @Override
    public void recycle() {
        // no-op
    }
}
