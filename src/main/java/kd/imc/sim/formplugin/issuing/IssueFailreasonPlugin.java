/*
 * Dialog that lists auto-issue failure reasons from the sim_auto_issue_config settings, one row
 * per entry, and lets the user pick rows. On confirm it returns the selected reason keys to the
 * parent as a comma-joined string, then closes.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 错误原因插件
 */
public class IssueFailreasonPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Each configuration entry becomes one row, key into reasonkey and value into reason. Rows
        // appear in the map's iteration order.
        Map<String, String> simAutoIssueConfig = ImcConfigUtil.getValue("sim_auto_issue_config");
        DynamicObjectCollection collect = this.getModel().getEntryEntity("entryentity");
        for (Map.Entry<String, String> entry : simAutoIssueConfig.entrySet()) {
            DynamicObject obj = collect.addNew();
            obj.set("reasonkey", entry.getKey());
            obj.set("reason", entry.getValue());
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            EntryGrid grid = this.getView().getControl("entryentity");
            int[] selectRows = grid.getSelectRows();
            // With no row selected, a tip shows for 5000 ms and the dialog stays open.
            if (selectRows == null || selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择记录", "IssueFailreasonPlugin_0", "imc-sim-formplugin"), 5000);
                return;
            }
            // Every key is wrapped in commas, so keys "A" and "B" give ",A,B,". This lets any
            // single key be matched as ",A," without partial hits on longer keys.
            StringBuilder sb = new StringBuilder();
            for (int row : selectRows) {
                sb.append(',');
                sb.append((String) this.getModel().getValue("reasonkey", row));
            }
            sb.append(',');
            this.getView().returnDataToParent(sb.toString());
            this.getView().close();
        }
    }
}
