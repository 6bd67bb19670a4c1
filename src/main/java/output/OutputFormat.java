package output;

/** Image formats a barcode can be written to. */
public enum OutputFormat {
    PNG
}
