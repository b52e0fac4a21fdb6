/*
 * Narrows the invoice list to the seller tax numbers of the selected main organisations. It does
 * this only when the "sharding" configuration value reads "1" and at least one main organisation
 * is selected. Tax numbers come from each organisation's epinfo.number.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

import org.apache.commons.collections.CollectionUtils;

public class InvoiceQueryListFilterPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        String shard = ImcConfigUtil.getValue("sharding", "sim_vatinovice");
        if (!"1".equals(shard)) {
            return;
        }
        List<Long> orgIdList = getSelectedMainOrgIds();
        if (CollectionUtils.isEmpty(orgIdList)) {
            return;
        }
        //分表过滤：按所选主组织的销方税号过滤
        DynamicObjectCollection orgList = QueryServiceHelper.query("bdm_org", "epinfo.number", OrgHelper.getIdFilter(orgIdList).toArray());
        // Blank tax numbers are dropped and duplicates collapse in the set before the salertaxno
        // filter is added.
        Set<String> taxNoList = orgList.stream().map(org -> org.getString("epinfo.number")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        e.getCustomQFilters().add(OrgHelper.getIdFilter(taxNoList, "salertaxno"));
    }
}
