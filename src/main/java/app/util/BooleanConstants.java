package app.util;

public interface BooleanConstants {
    Boolean FALSE_FLAG = false;
}
