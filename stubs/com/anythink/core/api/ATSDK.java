// Stand-in for TopOn's ATSDK (com.anythink.core.api.ATSDK): the code only checks the class is present.
package com.anythink.core.api;

public final class ATSDK {
    private ATSDK() {
    }
}
