/*
 * Stand-in for the host platform (kd.bos): the start. It does the platform's part and no more:
 * loads an optional JSON file of records into the store, runs what its arguments name with the
 * registered plug-ins, and prints what came back and the records that the store now holds, as JSON.
 *
 *   [--data FILE] [--out FILE] op ENTITY OPERATION [ID ...]   an operation on stored records
 *                                                              (all records of the entity when no id;
 *                                                              NAME=VALUE: a variable of its option)
 *   [--data FILE] [--out FILE] task NAME [PARAMS_JSON]         a scheduled task of the registry
 *   [--data FILE] [--out FILE] convert RULE ID ...             converts (pushes) bills by a rule (kd.bos.host.Convert)
 *   [--data FILE] [--out FILE] form FORMID [PARAMS_JSON [STEPS]] opens a form (PARAMS_JSON: "pkId" opens
 *                                                              a stored bill, "status" ADDNEW, EDIT or VIEW,
 *                                                              other keys are custom parameters) and plays
 *                                                              the steps file (kd.bos.host.Steps); "parentList":
 *                                                              ENTITY opens it from the list of that entity
 *                                                              ("parentPageCache": an object, or a JSON file
 *                                                              of one, gives the page cache of a parent form;
 *                                                              @FILE reads PARAMS_JSON from the file)
 *   [--data FILE] [--out FILE] list ENTITY [PARAMS_JSON [STEPS]]  opens the list of an entity's bills
 *                                                              (or a list form whose schema names its entity)
 *   [--data FILE] [--out FILE] import FORMID WORKBOOK|template  opens an import form and uploads the
 *                                                              workbook to it, or downloads its template
 *                                                              (and prints the downloaded workbook's rows)
 *   [--data FILE] [--out FILE] batchimport ENTITY WORKBOOK [IMPORTTYPE]  the platform's batch import of
 *                                                              the entity's bills from the workbook's first
 *                                                              sheet (first row: field keys, a bill a row)
 *   [--data FILE] [--out FILE] report FORMID [FILTER_JSON [STEPS]]  opens a report, sets its filter fields,
 *                                                              queries and plays the steps
 *   [--data FILE] [--out FILE] click NAME TASK_ID              a click on a task (a sch_task record)
 *                                                              in the task list
 *   [--data FILE] [--out FILE] mq QUEUE MESSAGE_JSON           publishes a message to a queue (a JSON
 *                                                              array arrives as an ArrayList)
 */
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws IOException {
        System.out.println(JSON.toJSONString(run(args), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    /** Runs the command of the arguments and returns what is printed: the result and the store. */
    public static Map<String, Object> run(String... args) throws IOException {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        String out = null;
        while (!rest.isEmpty() && rest.get(0).startsWith("--")) {
            String option = rest.remove(0);
            String value = rest.remove(0);
            if ("--data".equals(option)) {
                Json.load(new String(Files.readAllBytes(Paths.get(value)), StandardCharsets.UTF_8));
            } else if ("--out".equals(option)) {
                out = value;
            } else {
                throw new IllegalArgumentException("unknown option " + option);
            }
        }
        if (rest.isEmpty()) {
            throw new IllegalArgumentException("usage: [--data FILE] [--out FILE] op ENTITY OPERATION [ID ...] | task NAME [PARAMS_JSON] | form|list ID [PARAMS_JSON [STEPS]] | convert RULE ID ... | click NAME TASK_ID | import FORMID WORKBOOK|template | report FORMID [FILTER_JSON [STEPS]] | batchimport ENTITY WORKBOOK [IMPORTTYPE] | mq QUEUE MESSAGE_JSON");
        }
        Map<String, Object> printed = new LinkedHashMap<>();
        String command = rest.remove(0);
        switch (command) {
            case "op":
                printed.put("result", operation(rest.get(0), rest.get(1), rest.subList(2, rest.size())));
                break;
            case "task":
                printed.put("result", task(rest.get(0), rest.size() > 1 ? rest.get(1) : "{}"));
                break;
            case "convert":
                printed.put("result", Convert.run(rest.get(0), rest.subList(1, rest.size())));
                break;
            case "form":
            case "list":
                printed.put("view", form(command, rest.get(0), rest.size() > 1 ? rest.get(1) : "{}", rest.size() > 2 ? rest.get(2) : null));
                break;
            case "import":
                printed.put("view", importFile(rest.get(0), rest.get(1)));
                break;
            case "click":
                printed.put("view", click(rest.get(0), rest.get(1)));
                break;
            case "mq":
                printed.put("result", mq(rest.get(0), rest.get(1)));
                break;
            case "batchimport":
                printed.put("result", batchImport(rest.get(0), rest.get(1), rest.size() > 2 ? rest.get(2) : "new"));
                break;
            case "report":
                printed.put("view", report(rest.get(0), rest.size() > 1 ? rest.get(1) : "{}", rest.size() > 2 ? rest.get(2) : null));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
        if (!CallbackServer.received().isEmpty()) {
            List<Map<String, String>> callbacks = new ArrayList<>();
            for (String[] received : CallbackServer.received()) {
                Map<String, String> callback = new LinkedHashMap<>();
                callback.put("url", received[0]);
                callback.put("body", received[1]);
                callbacks.add(callback);
            }
            printed.put("callbacks", callbacks);
        }
        if (!OtherApps.calls().isEmpty()) {
            printed.put("otherApps", OtherApps.calls());
        }
        if (!MailServer.sent().isEmpty()) {
            printed.put("mails", MailServer.sent());
        }
        Map<String, Object> store = Json.store();
        printed.put("store", store);
        if (out != null) {
            Files.write(Paths.get(out), JSON.toJSONString(store, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
        }
        return printed;
    }

    private static Map<String, Object> operation(String entity, String operateKey, List<String> ids) {
        List<DynamicObject> objects = new ArrayList<>();
        // NAME=VALUE arguments are variables of the operation's option (as a form's plug-in sets them)
        OperateOption option = OperateOption.create();
        ids = new ArrayList<>(ids);
        ids.removeIf(id -> id.contains("=") && option.getVariables().put(id.substring(0, id.indexOf('=')), id.substring(id.indexOf('=') + 1)) == null);
        if (ids.isEmpty()) {
            objects.addAll(Store.find(entity, null));
        } else {
            for (String id : ids) {
                DynamicObject object = Store.get(entity, id);
                if (object == null) {
                    throw new IllegalArgumentException("no " + entity + " record with id " + id);
                }
                objects.add(object);
            }
        }
        OperationResult result = Operations.execute(entity, operateKey, objects.toArray(new DynamicObject[0]), option);
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put("success", result.isSuccess());
        printed.put("message", result.getMessage());
        List<String> errors = new ArrayList<>();
        result.getAllErrorOrValidateInfo().forEach(e -> errors.add(e.getMessage()));
        printed.put("errors", errors);
        printed.put("successPkIds", result.getSuccessPkIds());
        return printed;
    }

    private static Map<String, Object> form(String kind, String formId, String params, String stepsFile) throws IOException {
        JSONObject custom = JSONObject.parseObject(params.startsWith("@") ? new String(Files.readAllBytes(Paths.get(params.substring(1))), StandardCharsets.UTF_8) : params);
        FormShowParameter parameter;
        if ("list".equals(kind)) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(Schema.of(formId).getEntity());
            parameter = list;
        } else {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(custom.remove("pkId"));
            parameter = bill;
        }
        parameter.setFormId(formId);
        if (custom.containsKey("status")) {
            parameter.setStatus(OperationStatus.valueOf((String) custom.remove("status")));
        }
        FormView parent = parent(custom.remove("parentPageCache"));
        FormView parentList = listParent(custom.remove("parentList"));
        parameter.setCustomParams(new LinkedHashMap<>(custom));
        FormView opener = parentList != null ? parentList : parent;
        FormView view = ("list".equals(kind) ? new ListView((ListShowParameter) parameter, opener) : new FormView(parameter, opener)).open();
        if (stepsFile != null) {
            Steps.play(view, new String(Files.readAllBytes(Paths.get(stepsFile)), StandardCharsets.UTF_8));
        }
        return view.shown();
    }

    private static Map<String, Object> task(String name, String params) {
        List<String> registered = Registry.classes("task", name);
        AbstractTask task = (AbstractTask) Registry.newInstance(registered.isEmpty() ? name : registered.get(0));
        Map<String, Object> printed = new LinkedHashMap<>();
        int calls = Operations.calls().size();
        try {
            task.execute(RequestContext.get(), new LinkedHashMap<>(JSONObject.parseObject(params)));
            printed.put("success", true);
        } catch (KDException e) {
            printed.put("success", false);
            printed.put("message", e.getMessage());
        }
        printed.putAll(task.feedback());
        if (!task.feedback().isEmpty()) {
            // the platform keeps the run with what the task reported, for the task list
            DynamicObject run = Store.newObject("sch_task");
            run.set("caption", name);
            run.set("status", Boolean.TRUE.equals(printed.get("success")) ? "COMPLETED" : "FAILED");
            run.set("data", task.feedback().get("data") == null ? null : JSON.toJSONString(task.feedback().get("data")));
            run.set("traceid", RequestContext.get().getTraceId());
            Store.save(new DynamicObject[]{run});
            printed.put("taskid", run.getPkValue());
        }
        if (Operations.calls().size() > calls) {
            printed.put("operations", new ArrayList<>(Operations.calls().subList(calls, Operations.calls().size())));
        }
        return printed;
    }

    /**
     * Opens the import form; the workbook goes to the temporary file cache and to the form's upload
     * controls, as the platform hands an uploaded file over. "template" clicks the template download
     * instead, and the rows of each workbook the form opens are printed under "downloaded".
     */
    private static Map<String, Object> importFile(String formId, String workbook) throws IOException {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        FormView view = new FormView(parameter, null).open();
        if (!"template".equals(workbook)) {
            try (java.io.InputStream in = Files.newInputStream(Paths.get(workbook))) {
                view.upload(kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(Paths.get(workbook).getFileName().toString(), in, 5000));
            }
            return view.shown();
        }
        view.click("downloadtemplate");
        Map<String, Object> shown = view.shown();
        Map<String, Object> downloaded = new LinkedHashMap<>();
        for (Object url : (List<?>) shown.getOrDefault("urls", new ArrayList<>())) {
            Map<String, Object> sheets = new LinkedHashMap<>();
            try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.toString());
                 org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(in)) {
                org.apache.poi.ss.usermodel.DataFormatter format = new org.apache.poi.ss.usermodel.DataFormatter();
                for (org.apache.poi.ss.usermodel.Sheet sheet : book) {
                    List<Object> rows = new ArrayList<>();
                    for (org.apache.poi.ss.usermodel.Row row : sheet) {
                        List<String> cells = new ArrayList<>();
                        row.forEach(cell -> cells.add(format.formatCellValue(cell)));
                        rows.add(cells);
                    }
                    sheets.put(sheet.getSheetName(), rows);
                }
            }
            downloaded.put(url.toString(), sheets);
        }
        shown.put("downloaded", downloaded);
        return shown;
    }

    /**
     * Clicks a run (sch_task record) of the task in the task list, a page (form sch_task) from which
     * the page that started the task (the run's formid) was opened; a run without one was started
     * from a page closed since. Prints what the task list page showed and opened, as form does.
     */
    private static Map<String, Object> click(String name, String taskId) {
        List<String> registered = Registry.classes("click", name);
        AbstractTaskClick click = (AbstractTaskClick) Registry.newInstance(registered.isEmpty() ? name : registered.get(0));
        DynamicObject task = Store.get("sch_task", taskId);
        if (task == null) {
            throw new IllegalArgumentException("no sch_task record with id " + taskId);
        }
        JobInfo job = new JobInfo();
        job.setAppId(task.getString("appid"));
        JobFormInfo info = new JobFormInfo(job);
        info.setCaption(task.getString("caption"));
        FormView main = new FormView(page("sch_task"), null).open();
        FormView parent = null;
        if (!task.getString("formid").isEmpty()) {
            main.showForm(page(task.getString("formid")));
            parent = main.child(task.getString("formid"));
        }
        click.initialize(taskId, info, main, parent);
        click.click(new ClickEventArgs());
        return main.shown();
    }

    private static FormShowParameter page(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    private static List<Map<String, Object>> mq(String queue, String message) {
        Object parsed = JSON.parse(message);
        Queue.publish(queue, parsed instanceof List ? new ArrayList<>((List<?>) parsed) : parsed);
        return Queue.messages();
    }

    /** A parent form whose page cache holds the values (a JSON object, or the JSON file of one); null for none. */
    private static FormView parent(Object pageCache) throws IOException {
        if (pageCache == null) {
            return null;
        }
        JSONObject values = pageCache instanceof JSONObject ? (JSONObject) pageCache
                : JSONObject.parseObject(new String(Files.readAllBytes(Paths.get(pageCache.toString())), StandardCharsets.UTF_8));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("parent");
        FormView parent = new FormView(parameter, null);
        values.forEach((k, v) -> parent.getPageCache().put(k, v instanceof String ? (String) v : JSON.toJSONString(v)));
        return parent;
    }

    /** The list of the entity that a form is opened from; null for none. */
    private static FormView listParent(Object entity) {
        if (entity == null) {
            return null;
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId(entity.toString());
        list.setBillFormId(Schema.of(entity.toString()).getEntity());
        return new ListView(list, null).open();
    }

    /** Opens the report's form, sets the filter's fields, runs the query and plays the steps. */
    private static Map<String, Object> report(String formId, String filter, String stepsFile) throws IOException {
        ReportView view = new ReportView(page(formId), null);
        view.open();
        JSONObject.parseObject(filter, com.alibaba.fastjson.parser.Feature.OrderedField).forEach((k, v) -> view.getModel().setValue(k, v));
        view.query();
        if (stepsFile != null) {
            Steps.play(view, new String(Files.readAllBytes(Paths.get(stepsFile)), StandardCharsets.UTF_8));
        }
        return view.shown();
    }

    /**
     * The platform's batch import: the first sheet's first row names the fields, each later row is a
     * bill (its start index is its row number, from 1); the import plug-ins of the registry
     * ("batchimport ENTITY class") run with the option importtype. Prints the answer, the ids stored,
     * the rows that failed and the log.
     */
    private static Map<String, Object> batchImport(String entity, String workbook, String importType) throws IOException {
        List<kd.bos.form.plugin.impt.ImportBillData> rows = new ArrayList<>();
        try (java.io.InputStream in = Files.newInputStream(Paths.get(workbook));
             org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(in)) {
            org.apache.poi.ss.usermodel.DataFormatter format = new org.apache.poi.ss.usermodel.DataFormatter();
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            org.apache.poi.ss.usermodel.Row keys = sheet.getRow(0);
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                org.apache.poi.ss.usermodel.Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                JSONObject data = new JSONObject(true);
                for (int c = 0; c < keys.getLastCellNum(); c++) {
                    String value = row.getCell(c) == null ? "" : format.formatCellValue(row.getCell(c));
                    if (!value.isEmpty()) {
                        data.put(format.formatCellValue(keys.getCell(c)), value);
                    }
                }
                rows.add(new kd.bos.form.plugin.impt.ImportBillData(data, r + 1));
            }
        }
        kd.bos.entity.plugin.ImportLogger logger = new kd.bos.entity.plugin.ImportLogger();
        Map<String, Object> printed = new LinkedHashMap<>();
        for (Object plugin : Registry.create("batchimport", entity)) {
            kd.bos.form.plugin.impt.BatchImportPlugin importPlugin = (kd.bos.form.plugin.impt.BatchImportPlugin) plugin;
            Map<String, Object> options = new LinkedHashMap<>();
            options.put("importtype", importType);
            importPlugin.initialize(entity, options);
            // the platform runs an import as a job of its own, on a thread of its own
            kd.bos.entity.api.ApiResult[] result = new kd.bos.entity.api.ApiResult[1];
            RuntimeException[] failure = new RuntimeException[1];
            Thread job = new Thread(() -> {
                try {
                    result[0] = importPlugin.importData(rows, logger);
                } catch (RuntimeException e) {
                    failure[0] = e;
                }
            });
            job.start();
            try {
                job.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (failure[0] != null) {
                throw failure[0];
            }
            printed.put("success", result[0].getSuccess());
            printed.put("ids", result[0].getData());
        }
        printed.put("failed", logger.getFailed());
        printed.put("log", logger.getMessages());
        return printed;
    }
}
