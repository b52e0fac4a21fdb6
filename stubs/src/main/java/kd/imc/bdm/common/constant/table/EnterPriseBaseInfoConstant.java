/*
 * Replacement for the other module (kd.imc.bdm): values of the enterprise (bdm_enterprise_baseinfo).
 */
package kd.imc.bdm.common.constant.table;

import java.util.Collections;
import java.util.List;

public class EnterPriseBaseInfoConstant {

    /** The issue channels (issuechannel) of the tax platform's direct (lqpt) connection. */
    public static final List<String> LQPT_CHANNEL_DIRECT = Collections.singletonList("3");
}
