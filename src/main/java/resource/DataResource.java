package resource;

/**
 * Loaded data held in memory, with its size in bytes; release() frees it when it is no longer used.
 */
public interface DataResource {
    Object get();

    int getSize();

    Class getResourceClass();

    void release();
}
