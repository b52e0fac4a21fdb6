/*
 * Backs a grid form that edits, per organization, which failure reasons allow an invoice to be
 * issued again automatically, stored as sim_auto_issue_config records. On open, afterCreateNewData
 * loads the records visible to the user into entryentity and remembers their org ids in the orgpks
 * field. Saving is serialized by a distributed lock; saveConfig validates the rows, deletes stored
 * records and re-inserts one record per grid row. Batch editing opens a reason picker whose result
 * is written back in closedCallBack, and export turns the grid into a downloadable spreadsheet.
 */
package kd.imc.sim.formplugin.issuing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Also acts as the F7 listener so the organization picker offers the same organizations that
 * afterCreateNewData loads.
 */
public class AutoIssueConfigPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	private static Log LOGGER = LogFactory.getLog(AutoIssueConfigPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		QFilter filter = getFilter();
		DynamicObject[] array = BusinessDataServiceHelper.load("sim_auto_issue_config",
				PropertieUtil.getAllPropertiesSplitByComma("sim_auto_issue_config", true), filter.toArray());

		// orgpks gets a comma-terminated list such as "101,102,"; saveConfig splits it later, and
		// String.split drops the trailing empty piece, giving ["101","102"]. Rows whose org id
		// resolves to 0 are left out of the list.
		if (array.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (DynamicObject config : array) {
				int index = getModel().createNewEntryRow("entryentity");
				getModel().setValue("useorg", config.getDynamicObject("useorg"), index);
				long pk = DynamicObjectUtil.getDynamicObjectLongValue(config.get("useorg"));
				if (pk != 0) {
					sb.append(pk).append(',');
				}
				String reason = config.getString("reason");
				getModel().setValue("reason", reason, index);
			}
			getModel().setValue("orgpks", sb.toString());
		}
	}

	/**
	 * A user with permission on all orgs gets an always-true 1 = 1 condition; any other user gets
	 * useorg restricted to the orgs they are permitted on.
	 */
	private QFilter getFilter() {
		HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
		QFilter filter;
		if (userHasPermOrgs.hasAllOrgPerm()) {
			filter = new QFilter("1", "=", 1);
		} else {
			List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
			filter = new QFilter("useorg", "in", hasPermOrgs.toArray());
		}
		return filter;
	}

	@Override
	public void registerListener(EventObject e) {
		addItemClickListeners("toolbarap", "advcontoolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "export":
				export();
				break;
			case "batchedit":
				batchedit();
				break;
			case "save":
				// The key is fixed, so concurrent saves from any session are serialized against
				// one another. A save that cannot get the lock within the wait only shows a busy
				// tip.
				String lockKey = "autoIssueConfigKey";
				try (DLock lock = DLock.create(lockKey)) {
					if (lock.tryLock(10)) {
						saveConfig();
					} else {
						getView().showTipNotification(ResManager.loadKDString("系统繁忙,请稍后再试", "AutoIssueConfigPlugin_0", "imc-sim-formplugin", new Object[0]));
					}
				} catch (Exception e) {
					LOGGER.error(lockKey + e.getMessage(), e);
					getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败：%s", "AutoIssueConfigPlugin_6", "imc-sim-formplugin", new Object[0]), e.getMessage()));
				}
				break;
			default:
				break;
		}
		// Runs for every toolbar item, after any handling above.
		super.itemClick(evt);
	}

	private void batchedit() {
		EntryGrid grid = (EntryGrid) getView().getControl("entryentity");
		int[] selectRows = grid.getSelectRows();
		if (selectRows != null && selectRows.length >= 1) {
			// The action id must match the one checked in closedCallBack, or the chosen reasons
			// are dropped.
			ViewUtil.openDialog(this, null, null,
					"sim_issue_failreason", "selectfailreson");
		} else {
			getView().showTipNotification(ResManager.loadKDString("请先选择需要编辑的记录", "AutoIssueConfigPlugin_8", "imc-sim-formplugin", new Object[0]), Integer.valueOf(5000));
		}
	}

	private void export() {
		DynamicObjectCollection entry = getModel().getEntryEntity("entryentity");
		// Builds a code-to-label map from the reason combo so that the export shows labels instead
		// of stored codes; items without a name are left out.
		MulComboProp comboProp = (MulComboProp) getModel().getProperty("reason");
		List<ValueMapItem> srcComboItems = comboProp.getComboItems();
		Map<String, String> valMap = new HashMap<>(srcComboItems.size());
		for (ValueMapItem item : srcComboItems) {
			LocaleString locale = item.getName();
			if (locale != null) {
				valMap.put(item.getValue(), locale.getLocaleValue());
			}
		}
		try (XSSFWorkbook wb = new XSSFWorkbook();) {
			XSSFSheet sheet = wb.createSheet(ResManager.loadKDString("配置信息", "AutoIssueConfigPlugin_9", "imc-sim-formplugin", new Object[0]));
			int rowId = 0;
			XSSFRow row = sheet.createRow(rowId++);
			XSSFCell cell = row.createCell(0);
			cell.setCellValue(ResManager.loadKDString("组织编码", "AutoIssueConfigPlugin_10", "imc-sim-formplugin", new Object[0]));
			cell = row.createCell(1);
			cell.setCellValue(ResManager.loadKDString("组织名称", "AutoIssueConfigPlugin_11", "imc-sim-formplugin", new Object[0]));
			cell = row.createCell(2);
			cell.setCellValue(ResManager.loadKDString("错误原因描述", "AutoIssueConfigPlugin_12", "imc-sim-formplugin", new Object[0]));
			for (DynamicObject config : entry) {
				String reason = config.getString("reason");
				// Each stored reason code gets its own row; for ",A,B," the pieces are "", "A" and
				// "B", the empty one is skipped, and so is any code with no label in valMap.
				String[] reasons = reason.split(",");
				for (String reasonCode : reasons) {
					if (StringUtils.isNotEmpty(reasonCode) && valMap.get(reasonCode) != null) {
						row = sheet.createRow(rowId++);
						DynamicObject useorg = config.getDynamicObject("useorg");
						cell = row.createCell(0);
						cell.setCellValue(useorg.getString("number"));
						cell = row.createCell(1);
						cell.setCellValue(useorg.getString("name"));
						cell = row.createCell(2);
						cell.setCellValue(valMap.get(reasonCode));
					}
				}
			}
			try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
				wb.write(os);
				byte[] bytes = os.toByteArray();
				try (InputStream inStream = new ByteArrayInputStream(bytes)) {
					String urls = CacheFactory.getCommonCacheFactory().getTempFileCache()
							.saveAsUrl(ResManager.loadKDString("自动重开配置.xlsx", "AutoIssueConfigPlugin_13", "imc-sim-formplugin", new Object[0]), inStream, 5000);

					this.getView().openUrl(urls);
				}
			} catch (IOException ioException) {
				throw new KDBizException(ioException, new ErrorCode("0031", ResManager.loadKDString("生成excel错误", "AutoIssueConfigPlugin_14", "imc-sim-formplugin", new Object[0])));
			}
		} catch (IOException ioException) {
			throw new KDBizException(ioException, new ErrorCode("0032", ResManager.loadKDString("生成excel错误", "AutoIssueConfigPlugin_14", "imc-sim-formplugin", new Object[0])));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		if ("selectfailreson".equals(closedCallBackEvent.getActionId())) {
			String resons = (String) closedCallBackEvent.getReturnData();
			if (resons != null) {
				EntryGrid grid = (EntryGrid) getView().getControl("entryentity");
				// Rows are read again when the dialog closes, so the value goes to whatever rows
				// are selected at that moment, replacing their previous reasons.
				int[] selectRows = grid.getSelectRows();

				for (int row : selectRows) {
					getModel().setValue("reason", resons, row);
				}
			}
		}
	}

	private void saveConfig() {
		DynamicObjectCollection entry = getModel().getEntryEntity("entryentity");
		String orgStr = (String) getModel().getValue("orgpks");
		String[] oriOrgPks = null;
		// An empty grid skips validation; deleteOrgData receives the stored ids and an empty list.
		if (entry.size() == 0) {
			if (StringUtils.isNotBlank(orgStr)) {
				oriOrgPks = orgStr.split(",");
				deleteOrgData(oriOrgPks, new ArrayList<>());
			}
			getView().showSuccessNotification(ResManager.loadKDString("保存成功", "AutoIssueConfigPlugin_2", "imc-sim-formplugin", new Object[0]));
			return;
		}
		// checkEntry throws on the first bad row, before anything is deleted.
		Map<String, Object> resultMap = checkEntry(entry);
		if (StringUtils.isNotBlank(orgStr)) {
			oriOrgPks = orgStr.split(",");
		}
		List<Object> orgPks = (List<Object>) resultMap.get("orgPks");
		deleteOrgData(oriOrgPks, orgPks);
		// Records for every org in the grid are removed, and every grid row is then inserted again
		// as a new record with fresh create and modify times and the current user.
		QFilter deleteFilter = new QFilter("useorg", "in", orgPks.toArray());
		DeleteServiceHelper.delete("sim_auto_issue_config", deleteFilter.toArray());
		List<Object> newList = (List<Object>) resultMap.get("newList");

		if (newList.size() > 0) {
			ArrayList<DynamicObject> dbNewConfigs = new ArrayList<>();
			for (Object o : newList) {
				DynamicObject row = (DynamicObject) o;
				DynamicObject config = BusinessDataServiceHelper.newDynamicObject("sim_auto_issue_config");
				String reason = row.getString("reason");
				config.set("reason", reason);
				config.set("useorg", row.getDynamicObject("useorg"));
				config.set("createtime", new Date());
				config.set("modifytime", new Date());
				config.set("createrfield", Long.parseLong(RequestContext.get().getUserId()));
				config.set("modifierfield", Long.parseLong(RequestContext.get().getUserId()));
				dbNewConfigs.add(config);
			}
			SaveServiceHelper.save(dbNewConfigs.toArray(new DynamicObject[] {}));
			StringBuilder sb = new StringBuilder();
			for (DynamicObject config : dbNewConfigs) {
				long pk = config.getDynamicObject("useorg").getLong("id");
				sb.append(pk).append(',');
			}
			// orgpks is rebuilt from the rows just saved, so the next save compares against them.
			getModel().setValue("orgpks", sb.toString());
		}
		getView().showSuccessNotification(ResManager.loadKDString("保存成功", "AutoIssueConfigPlugin_2", "imc-sim-formplugin", new Object[0]));
	}

	private void deleteOrgData(String[] oriOrgPks, List<Object> orgPks) {
		// Null means nothing was loaded or saved earlier, so there is nothing to compare.
		if (oriOrgPks == null) {
			return;
		}
		ArrayList<Object> oriPks = new ArrayList<>();
		// Each stored id must parse as a long; a non-numeric piece throws NumberFormatException,
		// which itemClick reports as a save failure.
		for (String oriOrgPk : oriOrgPks) {
			oriPks.add(Long.parseLong(oriOrgPk));
		}
		HashSet<Object> orgSet = new HashSet<>();
		Collections.addAll(orgSet, new List[] { orgPks });
		ArrayList<Object> deleteOrgs = new ArrayList<>();
		// Every original id that fails the membership test is collected, and one delete removes
		// the records of all collected orgs.
		for (Object oriPk : oriPks) {
			if (!orgSet.contains(oriOrgPks)) {
				deleteOrgs.add(oriPk);
			}
		}
		if (deleteOrgs.size() > 0) {
			QFilter deleteFilter = new QFilter("useorg", "in", deleteOrgs.toArray());
			DeleteServiceHelper.delete("sim_auto_issue_config", deleteFilter.toArray());
		}
	}

	/**
	 * Returns "newList", the rows to insert, and "orgPks", their org ids in the same order. Rows
	 * are numbered from 1 in messages; if rows 2 and 5 share an org, the error names 2 and 5.
	 */
	private Map<String, Object> checkEntry(DynamicObjectCollection entry) {
		HashMap<String, Object> resultMap = new HashMap<>();
		List<Object> newList = new ArrayList<>(8);
		List<Object> orgPks = new ArrayList<>(8);
		resultMap.put("newList", newList);
		resultMap.put("orgPks", orgPks);
		HashMap<Long, Integer> orgRowIndexMap = new HashMap<>();
		for (int i = 0; i < entry.size(); i++) {
			DynamicObject item = entry.get(i);
			DynamicObject org = item.getDynamicObject("useorg");
			if (null == org) {
				String errorMsg = String.format(ResManager.loadKDString("第%s行组织必填", "AutoIssueConfigPlugin_3", "imc-sim-formplugin", new Object[0]),(i + 1));
				throw new KDBizException(errorMsg);
			}
			String reason = item.getString("reason");
			if (StringUtils.isBlank(reason)) {
				String errorMsg = String.format(ResManager.loadKDString("第%s行可重开原因必填", "AutoIssueConfigPlugin_4", "imc-sim-formplugin", new Object[0]),(i + 1));
				throw new KDBizException(errorMsg);
			}
			long orgId = org.getLong("id");
			orgPks.add(orgId);
			newList.add(item);
			// The row is already added to both lists when a duplicate is found, but the exception
			// discards the whole result.
			if (orgRowIndexMap.containsKey(orgId)) {
				Integer rowSeq = orgRowIndexMap.get(orgId);
				String errorMsg = String.format(ResManager.loadKDString("第%1$s行和第%2$s行组织重复", "AutoIssueConfigPlugin_7", "imc-sim-formplugin", new Object[0]),rowSeq,(i + 1));
				throw new KDBizException(errorMsg);
			}
			orgRowIndexMap.put(org.getLong("id"), i + 1);
		}
		return resultMap;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		if ("useorg".equalsIgnoreCase(name)) {
			QFilter filter = getFilter();

			List<QFilter> filters = new ArrayList<>();
			filters.add(filter);
			beforeF7SelectEvent.setCustomQFilters(filters);
		}
	}
}
