package com.zennerix.openlog.sdk.consts;

import com.zennerix.openlog.sdk.params.ProductionCommonParam;

public final class Zjz {

    /**
     * No keys of its own are declared, so only the shared production keys apply.
     */
    public interface Param extends ProductionCommonParam {
    }

}
