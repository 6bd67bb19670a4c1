package runtime;

/**
 * Parameter type that sets a generated constructor apart from the declared ones; never instantiated.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
