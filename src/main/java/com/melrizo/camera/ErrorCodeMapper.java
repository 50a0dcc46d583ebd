/*
 * Translates negative native result codes into positive status codes and leaves 0 as success. Many
 * native codes share one status. Any code not listed, including every positive one, becomes 255.
 */
package com.melrizo.camera;

public class ErrorCodeMapper {

    // Maps native result codes to status codes.
    protected static int mapErrorCode(int errorCode) {
        // Grouped labels fall through to a single assignment: -131 lands in the -129 to -134 group
        // and gives 148, and -10 shares the 198 of -9.
        switch (errorCode) {
            case 0:
                errorCode = 0;
                break;
            case -1:
                errorCode = 198;
                break;
            case -2:
                errorCode = 177;
                break;
            case -3:
                errorCode = 162;
                break;
            case -4:
                errorCode = 193;
                break;
            case -5:
                errorCode = 199;
                break;
            case -6:
                errorCode = 163;
                break;
            case -7:
                errorCode = 164;
                break;
            case -8:
                errorCode = 165;
                break;
            case -9:
            case -10:
                errorCode = 198;
                break;
            case -11:
                errorCode = 146;
                break;
            case -12:
                errorCode = 178;
                break;
            case -19:
                errorCode = 193;
                break;
            case -30:
                errorCode = 198;
                break;
            case -50:
                errorCode = 194;
                break;
            case -51:
                errorCode = 178;
                break;
            case -52:
                errorCode = 177;
                break;
            case -53:
                errorCode = 209;
                break;
            case -80:
            case -81:
                errorCode = 178;
                break;
            case -83:
                errorCode = 146;
                break;
            case -84:
                errorCode = 160;
                break;
            // -99 maps to 255 like the default, so after mapping it cannot be told apart from an
            // unlisted code.
            case -99:
                errorCode = 255;
                break;
            case -113:
                errorCode = 178;
                break;
            case -129:
            case -130:
            case -131:
            case -132:
            case -133:
            case -134:
                errorCode = 148;
                break;
            case -144:
                errorCode = 147;
                break;
            // -401 is the only code that gives 149, as -144 is the only one that gives 147.
            case -401:
                errorCode = 149;
                break;
            case -503:
                errorCode = 146;
                break;
            case -504:
                errorCode = 199;
                break;
            // 178 is the most shared status: besides this group, -12, -51, -80, -81 and -113 also
            // give it.
            case -502:
            case -501:
            case -500:
            case -93:
            case -82:
            case -701:
                errorCode = 178;
                break;
            // An unlisted 7 or -20 both return 255.
            default:
                errorCode = 255;
                break;

        }
        return errorCode;
    }

}
