/*
 * Holds a Param type that adds no keys of its own beyond those inherited from PublicParam.
 */
package com.zennerix.openlog.sdk.consts;

import com.zennerix.openlog.sdk.params.PublicParam;

public final class Zjz {

    public interface Param extends PublicParam {
    }

}
