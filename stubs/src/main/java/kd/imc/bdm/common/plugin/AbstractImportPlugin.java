/*
 * Replacement for the other module (kd.imc.bdm): the form plug-in of an Excel import dialog. The
 * user uploads a workbook to the upload control "fileupload": the platform keeps it in the
 * temporary file cache and tells the control; this plug-in opens the workbook with POI and hands it
 * to uploadFile, and shows the file panel "filepanel". A click on "downloadtemplate" downloads the
 * template. Also the checks of imported values that the import plug-ins share.
 */
package kd.imc.bdm.common.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.FileField;

public abstract class AbstractImportPlugin extends AbstractFormPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        getControl("fileupload").addUploadListener(this);
        addClickListeners("downloadtemplate");
    }

    @Override
    public void click(EventObject evt) {
        if ("downloadtemplate".equals(((Control) evt.getSource()).getKey())) {
            downloadTemplate();
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        String url = String.valueOf(evt.getUrls()[0]);
        getPageCache().put("fileurl", url);
        getView().setVisible(Boolean.TRUE, "filepanel");
        String name;
        try {
            name = URLDecoder.decode(url.substring(url.lastIndexOf('/') + 1), StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        kd.bos.cache.TempFileCache files = CacheFactory.getCommonCacheFactory().getTempFileCache();
        Workbook workbook;
        try (InputStream in = files.getInputStream(url)) {
            workbook = WorkbookFactory.create(in);
        } catch (IOException | RuntimeException e) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("文件%s不是Excel文件或无法读取", "AbstractImportPlugin_0", "imc-bdm-common"), name));
            return;
        }
        try (InputStream in = files.getInputStream(url); Workbook opened = workbook) {
            uploadFile(name, in, opened);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The uploaded workbook, with its file name. */
    protected abstract void uploadFile(String filepath, InputStream inputStream, Workbook workbook);

    protected abstract void downloadTemplate();

    /** Forgets the uploaded file, so that the next one starts afresh. */
    protected void resetFile() {
        getPageCache().remove("fileurl");
        getView().setVisible(Boolean.FALSE, "filepanel");
    }

    protected boolean checkMapValueNull(Map<String, Object> map, String key) {
        return StringUtils.isBlank(map.get(key));
    }

    /** Puts the value, unless it is blank (a blank value leaves what the map has). */
    protected void fillInMapValue(Map<String, Object> map, String key, Object value) {
        if (StringUtils.isNotBlank(value)) {
            map.put(key, value);
        }
    }

    /** The column's cell of the row must not be blank. */
    protected void checkNull(Map<String, String> errMap, Map<String, Object> data, FileField field) {
        if (field != null && checkMapValueNull(data, field.getFieldCode())) {
            ExcelHelper.setErrorMessage((Row) data.get("row"), field,
                    String.format(ResManager.loadKDString("%s不能为空", "AbstractImportPlugin_1", "imc-bdm-common"), field.getFieldName()), errMap);
        }
    }

    /** A tax number is digits and letters only; upperCase stores it in capitals. */
    protected void checkTaxNo(Map<String, String> errMap, Map<String, Object> data, FileField field, boolean upperCase) {
        if (field == null || checkMapValueNull(data, field.getFieldCode())) {
            return;
        }
        String taxNo = data.get(field.getFieldCode()).toString().trim();
        data.put(field.getFieldCode(), upperCase ? taxNo.toUpperCase() : taxNo);
        if (!taxNo.matches("[0-9A-Za-z]+")) {
            ExcelHelper.setErrorMessage((Row) data.get("row"), field,
                    String.format(ResManager.loadKDString("%s只能由数字和字母组成", "AbstractImportPlugin_2", "imc-bdm-common"), field.getFieldName()), errMap);
        }
    }

    /** The amount must be a number; otherwise the message is thrown. */
    protected void checkAmountRule(String amount, String message) {
        if (amount == null || !amount.trim().matches("-?\\d+(\\.\\d+)?")) {
            throw new MsgException(message);
        }
    }

    /** The amount may have at most the integer digits; otherwise the message is thrown. */
    protected void checkAmountLength(BigDecimal amount, String message, int integerDigits) {
        if (amount.abs().setScale(0, BigDecimal.ROUND_DOWN).toPlainString().length() > integerDigits) {
            throw new MsgException(message);
        }
    }
}
