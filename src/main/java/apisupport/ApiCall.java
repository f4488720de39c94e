package apisupport;

/**
 * A call to the location service; Feature names what the call belongs to.
 */
public final class ApiCall {
    private ApiCall() {
    }

    public static final class Feature {
    }
}
