package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import java.util.ArrayList;

public class DrawableUtils {

    private static final String unsupportedMessage;

    // Decodes the error message.
    static {
        char[] chars = ""
                .toCharArray();
        int length = chars.length;
        int position = 0;
        int limit = length;
        char[] buffer = chars;
        int mode;
        if (length == 1) {
            mode = 0;
        } else {
            mode = 1;
        }
        String value;
        while (true) {
            if (mode == 0) {
                char[] work = buffer;
                int offset = position;
                while (true) {
                    char ch = work[offset];
                    int key;
                    switch (position % 5) {
                        case 0:
                            key = 61;
                            break;
                        case 1:
                            key = 7;
                            break;
                        case 2:
                            key = 7;
                            break;
                        case 3:
                            key = 72;
                            break;
                        default:
                            key = 111;
                            break;
                    }
                    work[offset] = (char) (ch ^ key);
                    position++;
                    if ((limit = limit) != 0) {
                        break;
                    }
                    work = buffer;
                    offset = limit;
                }
                mode = 1;
                continue;
            }
            if ((limit = limit) <= position) {
                value = new String(buffer).intern();
                int end = limit;
                break;
            }
            mode = 0;
        }
        unsupportedMessage = value;
    }

    public static ComponentBase wrapDrawable(Drawable drawable) {
        try {
            if (drawable == null) {
                return new EmptyComponent();
            }

            final DrawableInfo info = DrawableInfo.from(drawable);
            Drawable unwrapped = DrawableInfo.unwrap(drawable);

            if (unwrapped instanceof BitmapDrawable) {
                return new BitmapComponent(info, (BitmapDrawable)unwrapped);
            } else if (unwrapped instanceof ColorDrawable) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ColorDrawable color = (ColorDrawable)unwrapped;
                    return new ColorComponent(info,
                                  color.getColor());

                } else {
                    throw new CheckedFault(unsupportedMessage);
                }
            } else if (unwrapped instanceof StateListDrawable) {
                StateListDrawable stateListDrawable = (StateListDrawable) unwrapped;

                return new StateListComponent(info, stateListDrawable, new ArrayList<>());
            } else {
                throw new UnsupportedDrawableException(unwrapped);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
