/*
 * Camera lens directions with integer codes. opposite maps FRONT to BACK, and maps both BACK and
 * NONE to FRONT.
 */
package app.camera;

public enum LensFacing {
    NONE(-1),
    FRONT(0),
    BACK(1);

    private final int value;

    LensFacing(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public LensFacing opposite() {
        return this == FRONT ? BACK : FRONT;
    }
}
