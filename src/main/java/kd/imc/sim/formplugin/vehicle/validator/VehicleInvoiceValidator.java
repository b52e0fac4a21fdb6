/*
 * Checks vehicle invoice entities before issuing and tidies their fields. For each entity it picks
 * one rule set by invoice type: the paper vehicle invoice, the all-electronic vehicle invoice or
 * the used-car invoice. It then checks the buyer email and recipient phone lists. Each check
 * throws MsgException at the first failure, and validate() turns that into an error on the entity,
 * so one message is reported per entity. A branch that passes also nulls the fields of the other
 * invoice kinds. The *Message helpers return error text instead of throwing.
 */
package kd.imc.sim.formplugin.vehicle.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.DeviceUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * @Description: 机动车发票参数校验类
 */
public class VehicleInvoiceValidator extends AbstractValidator {

    /**
     * Raw map from localized ID-type display names to code strings. The keys are resolved through
     * ResManager once, when the class initializes, so a lookup must use the same localized text.
     */
    public static final Map cardTypeMap = new HashMap();

    // 证件类型名称 -> 证件类型代码
    static {
        cardTypeMap.put(ResManager.loadKDString("税务登记证", "VehicleInvoiceValidator_80", "imc-sim-formplugin", new Object[0]), "103");
        cardTypeMap.put(ResManager.loadKDString("居民身份证", "VehicleInvoiceValidator_81", "imc-sim-formplugin", new Object[0]), "201");
        cardTypeMap.put(ResManager.loadKDString("外国护照", "VehicleInvoiceValidator_82", "imc-sim-formplugin", new Object[0]), "208");
        cardTypeMap.put(ResManager.loadKDString("港澳居民来往内地通行证", "VehicleInvoiceValidator_83", "imc-sim-formplugin", new Object[0]), "210");
        cardTypeMap.put(ResManager.loadKDString("台湾居民来往大陆通行证", "VehicleInvoiceValidator_84", "imc-sim-formplugin", new Object[0]), "213");
        cardTypeMap.put(ResManager.loadKDString("外国人永久居留身份证（外国人永久居留证）", "VehicleInvoiceValidator_85", "imc-sim-formplugin", new Object[0]), "233");
        cardTypeMap.put(ResManager.loadKDString("其他个人证件", "VehicleInvoiceValidator_86", "imc-sim-formplugin", new Object[0]), "299");

        cardTypeMap.put(ResManager.loadKDString("外国人居留证", "VehicleInvoiceValidator_87", "imc-sim-formplugin", new Object[0]), "215");
        cardTypeMap.put(ResManager.loadKDString("香港永久性居民身份证", "VehicleInvoiceValidator_88", "imc-sim-formplugin", new Object[0]), "219");
        cardTypeMap.put(ResManager.loadKDString("台湾身份证", "VehicleInvoiceValidator_89", "imc-sim-formplugin", new Object[0]), "220");
    }

    @Override
    public void validate() {
        // Each entity is checked on its own. A MsgException for one entity becomes that entity's
        // error and does not stop the loop, so the remaining entities are still validated.
        ExtendedDataEntity[] datas = dataEntities;
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject vechicle = dataEntity.getDataEntity();
            try {
                checkVehicleInvoice(vechicle);
            } catch (MsgException e) {
                // Only the message of the first failed check reaches the user, because
                // checkVehicleInvoice stops at its first throw.
                this.addErrorMessage(dataEntity, e.getErrorMsg());
            }
        }
    }

    /**
     * 校验必录项参数
     *
     * @param vehicleInvoice
     */
    public static void checkVehicleInvoice(DynamicObject vehicleInvoice) {
        // The invoice type is required before anything else, since it decides which rule set runs.
        String invoiceType = vehicleInvoice.getString("invoicetype");
        checkNull(invoiceType, ResManager.loadKDString("发票种类", "VehicleInvoiceValidator_41", "imc-sim-formplugin", new Object[0]));
        // The comparison ignores case, so the paper vehicle type code matches in either case.
        boolean isGold3VehicleInvoice = InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equalsIgnoreCase(invoiceType);
        // The three flags are tested in separate if blocks rather than else-if, so every flag that
        // is true runs its block. If none is true, only the email and phone checks below apply.
        boolean isElePaperVehicleInvoice = InvoiceUtils.isAllEVehicleInv(invoiceType);
        boolean isUsedCarElePaperInvoice = InvoiceUtils.isUsedCarInvoice(invoiceType);
        if (isGold3VehicleInvoice) {
            //国税三期必输校验
            checkGold3Fields(vehicleInvoice);
            // Fields are cleared only after checkGold3Fields returns. A failed check throws first
            // and leaves the entity unchanged. The paper branch also nulls buyerproperty, which
            // the electronic branch keeps.
            clearUsedCarFields(vehicleInvoice);
            vehicleInvoice.set("buyerproperty", null);
        }

        if (isElePaperVehicleInvoice) {
            //全电机动车发票字段校验
            checkEleFields(vehicleInvoice);
            // All-electronic vehicle invoices drop the used-car fields. checkEleFields has already
            // nulled version.
            clearUsedCarFields(vehicleInvoice);
        }
        if (isUsedCarElePaperInvoice) {
            //电子二手车 特有逻辑
            checkUsedCarElePaperFields(vehicleInvoice);
            // Used-car invoices drop the new-vehicle fields (producer, certificates, engine,
            // tonnage, passenger limit, tax receipt) after their own checks pass.
            clearVechicleFields(vehicleInvoice);
        }

        // The email and phone checks run for every invoice type, after the type-specific checks.
        // Both fields are optional.
        String buyerEmail = vehicleInvoice.getString("buyeremail");
        checkEmail(buyerEmail);

        String recipientPhone = vehicleInvoice.getString("recipientphone");
        checkPhone(recipientPhone);

    }

    public static void checkEmail(String buyerEmail) {
        if (StringUtils.isNotBlank(buyerEmail)) {
            String[] emails = buyerEmail.split(";");
            if (emails.length > 3) {
                throw new MsgException(ResManager.loadKDString("邮箱数量不能超过3个", "VehicleInvoiceValidator_91", "imc-sim-formplugin", new Object[0]));
            }
            for (String email : emails) {
                if (!RegexUtil.isEmail(email)) {
                    throw new MsgException(ResManager.loadKDString("邮箱格式错误", "VehicleInvoiceValidator_90", "imc-sim-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Uses the same ";"-separated scheme as checkEmail: at most three numbers, each of which must
     * satisfy RegexUtil.isMobile.
     */
    public static void checkPhone(String recipientPhone) {
        if (StringUtils.isNotBlank(recipientPhone)) {
            String[] phones = recipientPhone.split(";");
            if (phones.length > 3) {
                throw new MsgException(ResManager.loadKDString("收票手机数量不能超过3个", "VehicleInvoiceValidator_92", "imc-sim-formplugin", new Object[0]));
            }
            for (String phone : phones) {
                if (!RegexUtil.isMobile(phone)) {
                    throw new MsgException(ResManager.loadKDString("收票手机格式错误", "VehicleInvoiceValidator_93", "imc-sim-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Called only on the used-car path, after its checks have passed.
     */
    private static void clearVechicleFields(DynamicObject vehicleInvoice) {
        vehicleInvoice.set("producingname", null);
        vehicleInvoice.set("certificatenum", null);
        vehicleInvoice.set("importcertificate", null);
        vehicleInvoice.set("commodityinspectionnum", null);
        vehicleInvoice.set("enginenum", null);
        vehicleInvoice.set("totalton", null);
        vehicleInvoice.set("limitepeople", null);
        vehicleInvoice.set("overtaxcode", null);
    }

    /**
     * Nulls the issuer block, plate, registration, vehicle-office, issue-way and both parties'
     * nationality, property and card-type fields. Used on the paper and all-electronic paths.
     */
    private static void clearUsedCarFields(DynamicObject vehicleInvoice) {
        vehicleInvoice.set("issuename", null);
        vehicleInvoice.set("issuetaxno", null);
        vehicleInvoice.set("issueaddress", null);
        vehicleInvoice.set("issuephone", null);
        vehicleInvoice.set("issuebankname", null);
        vehicleInvoice.set("issuebankaccount", null);
        vehicleInvoice.set("licenseplatenumber", null);
        vehicleInvoice.set("registernumber", null);
        vehicleInvoice.set("vehicleadminname", null);
        vehicleInvoice.set("issueway", null);
        vehicleInvoice.set("nation", null);
        vehicleInvoice.set("salerproperty", null);
        vehicleInvoice.set("cardtype", null);
        vehicleInvoice.set("buyercardtype", null);
        vehicleInvoice.set("buyernation", null);
    }

    /**
     * Checks run in a fixed order, and the first failing one decides the reported message. The
     * vehicle fields here use character-length limits, while the party fields further down use GBK
     * limits through checkNullAndLength.
     */
    private static void checkUsedCarElePaperFields(DynamicObject vehicleInvoice) {
        checkNullAndCharLength(vehicleInvoice.getString("vehicleidcode"), 30, ResManager.loadKDString("车辆识别代号/车架号码", "VehicleInvoiceValidator_12", "imc-sim-formplugin", new Object[0]));
        checkNullAndCharLength(vehicleInvoice.getString("brandmodel"), 50, ResManager.loadKDString("厂牌型号", "VehicleInvoiceValidator_8", "imc-sim-formplugin", new Object[0]));
        checkNullAndCharLength(vehicleInvoice.getString("registernumber"), 50, ResManager.loadKDString("登记证号", "VehicleInvoiceValidator_45", "imc-sim-formplugin", new Object[0]));
        checkNullAndCharLength(vehicleInvoice.getString("vehicleadminname"), 100, ResManager.loadKDString("转入地车管所", "VehicleInvoiceValidator_46", "imc-sim-formplugin", new Object[0]));
        checkNullAndCharLength(vehicleInvoice.getString("licenseplatenumber"), 100, ResManager.loadKDString("车牌照号", "VehicleInvoiceValidator_47", "imc-sim-formplugin", new Object[0]));
        // vehicletype is read as an Object and only tested for blank. No length limit applies
        // here, unlike the electronic path.
        Object vehicletype = vehicleInvoice.get("vehicletype");
        if (StringUtils.isBlank(vehicletype)) {
            throw new MsgException(String.format(ResManager.loadKDString("%s不能为空", "VehicleInvoiceValidator_34", "imc-sim-formplugin", new Object[0]), ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_7", "imc-sim-formplugin", new Object[0])));
        }

        //校验账号
        String errorMsg = checkAccount(vehicleInvoice);
        if (StringUtils.isNotBlank(errorMsg)) {
            throw new MsgException(errorMsg);
        }

        // Issuer fields are required, with limits counted by GBKUtils.getGBKLength rather than
        // String.length.
        checkNullAndLength(vehicleInvoice.getString("issuename"), 100, ResManager.loadKDString("开票方单位", "VehicleInvoiceValidator_48", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("issuetaxno"), 20, ResManager.loadKDString("开票方纳税人识别号", "VehicleInvoiceValidator_49", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("issueaddress"), 80, ResManager.loadKDString("开票方单位地址", "VehicleInvoiceValidator_50", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("issuephone"), 50, ResManager.loadKDString("开票方电话", "VehicleInvoiceValidator_51", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("issuebankname"), 80, ResManager.loadKDString("开票方开户行", "VehicleInvoiceValidator_52", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("issuebankaccount"), 50, ResManager.loadKDString("开票方开户银行账号", "VehicleInvoiceValidator_53", "imc-sim-formplugin", new Object[0]));
        // issueway only has to be non-blank here. Its value is used later to decide whether buyer
        // or seller property is required.
        checkNull(vehicleInvoice.getString("issueway"), ResManager.loadKDString("开票方式", "VehicleInvoiceValidator_59", "imc-sim-formplugin", new Object[0]));

        checkNullAndLength(vehicleInvoice.getString("salername"), 100, ResManager.loadKDString("卖方单位/个人", "VehicleInvoiceValidator_60", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("salertaxno"), 30, ResManager.loadKDString("卖方单位代码/身份证号码(卖方自然人证件号码)", "VehicleInvoiceValidator_61", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("saleraddress"), 100, ResManager.loadKDString("卖方单位/个人住址", "VehicleInvoiceValidator_62", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("salerphone"), 30, ResManager.loadKDString("卖方电话", "VehicleInvoiceValidator_63", "imc-sim-formplugin", new Object[0]));
        checkNull(vehicleInvoice.getString("usedcarenterprisenature"), ResManager.loadKDString("企业资质", "VehicleInvoiceValidator_64", "imc-sim-formplugin", new Object[0]));

        // When the enterprise nature is code "07" and issueway is anything other than "0", issuing
        // is rejected. Per the comment below, "0" is forward issuing. The message limits market
        // enterprises to forward issuing.
        String usedCarNature = vehicleInvoice.getString("usedcarenterprisenature");
        if ("07".equals(usedCarNature) && !"0".equals(vehicleInvoice.getString("issueway"))) {
            throw new MsgException(ResManager.loadKDString("二手车市场企业只能选择正向开票，不支持反向开票", "VehicleInvoiceValidator_71", "imc-sim-formplugin", new Object[0]));
        }
        checkNullAndLength(vehicleInvoice.getString("buyertaxno"), 30, ResManager.loadKDString("买方单位代码/身份证号码", "VehicleInvoiceValidator_66", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("buyeraddr"), 100, ResManager.loadKDString("买方单位/个人住址", "VehicleInvoiceValidator_67", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("buyerphone"), 50, ResManager.loadKDString("买方电话", "VehicleInvoiceValidator_68", "imc-sim-formplugin", new Object[0]));

        // The drawer is optional on used-car invoices but capped at 10 GBK-length units.
        checkLength(vehicleInvoice.getString("drawer"), 10, ResManager.loadKDString("开票人", "VehicleInvoiceValidator_21", "imc-sim-formplugin", new Object[0]));

        //个人买方
        if ("1".equals(vehicleInvoice.getString("buyerproperty"))) {
            // Applies only when buyerproperty is "1". Nationality must be non-null and is not
            // checked for blank text, while the card type must be non-blank.
            Object buyernation = vehicleInvoice.get("buyernation");
            if (null == buyernation) {
                throw new MsgException(ResManager.loadKDString("购买方为个人,必须填写国籍", "VehicleInvoiceValidator_76", "imc-sim-formplugin", new Object[0]));
            }

            Object buyercardtype = vehicleInvoice.get("buyercardtype");
            if (StringUtils.isBlank(buyercardtype)) {
                throw new MsgException(ResManager.loadKDString("购买方为个人，必须填写证件类型", "VehicleInvoiceValidator_77", "imc-sim-formplugin", new Object[0]));
            }
        }

        //个人卖方
        if ("1".equals(vehicleInvoice.getString("salerproperty"))) {
            // The same rule applies to the seller: when salerproperty is "1", nationality must be
            // non-null and the card type non-blank.
            Object nation = vehicleInvoice.get("nation");
            if (null == nation) {
                throw new MsgException(ResManager.loadKDString("销售方为个人，必须填写国籍", "VehicleInvoiceValidator_78", "imc-sim-formplugin", new Object[0]));
            }
            Object cardtype = vehicleInvoice.get("cardtype");
            if (StringUtils.isBlank(cardtype)) {
                throw new MsgException(ResManager.loadKDString("销售方为个人，必须填写证件类型", "VehicleInvoiceValidator_79", "imc-sim-formplugin", new Object[0]));
            }
        }

        String issuetype = vehicleInvoice.getString("issuetype");
        // Used-car invoices share the amount, tax-rate and sign checks with the other invoice
        // types.
        checkAmount(vehicleInvoice, issuetype);
        String zzstsgl = vehicleInvoice.getString("zzstsgl");
        String taxrate = vehicleInvoice.getString("taxrate");
        String taxpremark = vehicleInvoice.getString("taxpremark");
        // The rate must equal TaxRate.ZERO_PERCENT's value only when taxpremark is "1" and zzstsgl
        // is one of the three listed labels. Example: zzstsgl "免税" with taxpremark "1" and any
        // other rate string is rejected. With taxpremark "0", any rate passes this check.
        boolean flag = "1".equalsIgnoreCase(taxpremark);
        if ("免税".equals(zzstsgl) || "不征税".equals(zzstsgl) || "普通零税率".equals(zzstsgl)) {
            if (flag && !TaxRate.ZERO_PERCENT.getRateValue().equals(taxrate)) {
                throw new MsgException(ResManager.loadKDString("税率和优惠政策不匹配", "VehicleInvoiceValidator_69", "imc-sim-formplugin", new Object[0]));
            }
        }

        // The remark is optional, capped at 200 GBK-length units.
        checkLength(vehicleInvoice.getString("remark"), 200, "备注");

        String issueway = vehicleInvoice.getString("issueway");
        // issueway was already required at the check above. "0" makes buyerproperty mandatory, and
        // every other value makes salerproperty mandatory. Only one of the two properties is
        // enforced per invoice.
        if ("0".equals(issueway)) {//正向开票，买方性质必填
            checkNull(vehicleInvoice.getString("buyerproperty"), ResManager.loadKDString("买方性质", "VehicleInvoiceValidator_65", "imc-sim-formplugin", new Object[0]));
        } else {//反向开票，卖方性质必填
            checkNull(vehicleInvoice.getString("salerproperty"), ResManager.loadKDString("卖方性质", "VehicleInvoiceValidator_70", "imc-sim-formplugin", new Object[0]));
        }
    }

    private static String checkAccount(DynamicObject vehicleInvoice) {
        // A non-blank config value under all_ele_mock_invoice, keyed by the issuer tax number,
        // skips the account check completely.
        boolean isVirtual = StringUtils.isNotBlank(ImcConfigUtil.getValue("all_ele_mock_invoice",vehicleInvoice.getString("issuetaxno")));
        if (isVirtual) {
            return "";
        }
        String account = vehicleInvoice.getString("account");
        // For a non-blank account, AllEleAuthHelper.checkIssueAccount decides. Its return value is
        // passed through as the error text, and a blank result means success.
        if (StringUtils.isNotBlank(account)) {
            return AllEleAuthHelper.checkIssueAccount(vehicleInvoice.getString("issuetaxno"), account);
        }
        // A missing account is reported as an error only when the mock config entry is absent.
        return ResManager.loadKDString("数电账号不能为空", "VehicleImportHelper_7", "imc-sim-service", new Object[0]);
    }

    /**
     * All limits here use checkCharLength, which counts each Chinese character as one. Required
     * fields use checkNullAndCharLength and optional ones use checkCharLength alone.
     */
    private static void checkEleFields(DynamicObject vehicleInvoice) {
        String issuetype = vehicleInvoice.getString("issuetype");
        checkNull(issuetype, ResManager.loadKDString("开票类型", "VehicleInvoiceValidator_6", "imc-sim-formplugin", new Object[0]));
        checkNullAndCharLength(vehicleInvoice.getString("vehicleidcode"), 30, ResManager.loadKDString("车辆识别代号/车架号码", "VehicleInvoiceValidator_12", "imc-sim-formplugin", new Object[0]));
        checkNullAndCharLength(vehicleInvoice.getString("brandmodel"), 50, ResManager.loadKDString("厂牌型号", "VehicleInvoiceValidator_8", "imc-sim-formplugin", new Object[0]));
        checkNullAndCharLength(vehicleInvoice.getString("producingarea"), 50, ResManager.loadKDString("产地", "VehicleInvoiceValidator_9", "imc-sim-formplugin", new Object[0]));
        checkNullAndCharLength(vehicleInvoice.getString("certificatenum"), 30, ResManager.loadKDString("合格证号", "VehicleInvoiceValidator_10", "imc-sim-formplugin", new Object[0]));
        checkNullAndCharLength(vehicleInvoice.getString("enginenum"), 50, ResManager.loadKDString("发动机号", "VehicleInvoiceValidator_11", "imc-sim-formplugin", new Object[0]));
        checkNullAndCharLength(vehicleInvoice.getString("vehicletype"), 20, ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_7", "imc-sim-formplugin", new Object[0]));
        checkNullAndCharLength(vehicleInvoice.getString("producingname"), 100, ResManager.loadKDString("生产企业名称", "VehicleInvoiceValidator_13", "imc-sim-formplugin", new Object[0]));
        // The uuid field is required, up to 30 characters.
        checkNullAndCharLength(vehicleInvoice.getString("uuid"), 30, ResManager.loadKDString("机动车uuid", "VehicleInvoiceValidator_39", "imc-sim-formplugin", new Object[0]));

        checkCharLength(vehicleInvoice.getString("importcertificate"), 30, ResManager.loadKDString("进口证明书号", "VehicleInvoiceValidator_24", "imc-sim-formplugin", new Object[0]));
        checkCharLength(vehicleInvoice.getString("commodityinspectionnum"), 30, ResManager.loadKDString("商检单号", "VehicleInvoiceValidator_25", "imc-sim-formplugin", new Object[0]));
        checkCharLength(vehicleInvoice.getString("totalton"), 10, ResManager.loadKDString("吨位", "VehicleInvoiceValidator_37", "imc-sim-formplugin", new Object[0]));
        checkCharLength(vehicleInvoice.getString("limitepeople"), 5, ResManager.loadKDString("限乘人数", "VehicleInvoiceValidator_38", "imc-sim-formplugin", new Object[0]));
        checkCharLength(vehicleInvoice.getString("overtaxcode"), 30, ResManager.loadKDString("完税凭证号码", "VehicleInvoiceValidator_40", "imc-sim-formplugin", new Object[0]));
        checkNullAndCharLength(vehicleInvoice.getString("buyername"), 100, ResManager.loadKDString("购买方名称", "VehicleInvoiceValidator_2", "imc-sim-formplugin", new Object[0]));
        checkCharLength(vehicleInvoice.getString("buyertaxno"), 20, ResManager.loadKDString("纳税人识别号/统一社会信用代码/身份证号码", "VehicleInvoiceValidator_42", "imc-sim-formplugin", new Object[0]));
        checkCharLength(vehicleInvoice.getString("drawer"), 16, ResManager.loadKDString("开票人", "VehicleInvoiceValidator_21", "imc-sim-formplugin", new Object[0]));
        checkNullAndCharLength(vehicleInvoice.getString("goodscode"), 19, ResManager.loadKDString("税收分类编码", "VehicleInvoiceValidator_22", "imc-sim-formplugin", new Object[0]));
        // The preferential-policy type must be present, but its value is not matched against the
        // tax rate on this path.
        checkNull(vehicleInvoice.getString("taxpremark"), ResManager.loadKDString("优惠政策类型", "VehicleInvoiceValidator_23", "imc-sim-formplugin", new Object[0]));
        // version is cleared only after checkAmount passes, because any failure throws before this
        // point.
        checkAmount(vehicleInvoice, issuetype);
        //全电票 清空版本号
        vehicleInvoice.set("version", null);
    }

    /**
     * The paper-invoice rules limit lengths with GBK counting through checkNullAndLength and
     * checkLength.
     */
    private static void checkGold3Fields(DynamicObject vehicleInvoice) {
        String version = vehicleInvoice.getString("version");
        checkNull(version, ResManager.loadKDString("版本号", "VehicleInvoiceValidator_1", "imc-sim-formplugin", new Object[0]));
        // Version "0" selects the old layout. That changes the label in the buyertaxno message and
        // adds a required buyercardno of up to 22 units.
        boolean isOldVersion = "0".equals(version);

        checkNullAndLength(vehicleInvoice.getString("buyername"), 100, ResManager.loadKDString("购买方名称", "VehicleInvoiceValidator_2", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("buyertaxno"), 20, isOldVersion ? ResManager.loadKDString("购买方纳税人识别号", "VehicleInvoiceValidator_3", "imc-sim-formplugin", new Object[0]) : ResManager.loadKDString("纳税人识别号/统一社会信用代码/身份证号码", "VehicleInvoiceValidator_4", "imc-sim-formplugin", new Object[0]));
        if (isOldVersion) {
            checkNullAndLength(vehicleInvoice.getString("buyercardno"), 22, ResManager.loadKDString("版本号为旧版时，身份证号码/组织机构代码", "VehicleInvoiceValidator_5", "imc-sim-formplugin", new Object[0]));
        }
        String issuetype = vehicleInvoice.getString("issuetype");
        checkNull(issuetype, ResManager.loadKDString("开票类型", "VehicleInvoiceValidator_6", "imc-sim-formplugin", new Object[0]));
        // vehicletype is capped at 40 here, against 20 characters on the electronic path.
        checkNullAndLength(vehicleInvoice.getString("vehicletype"), 40, ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_7", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("brandmodel"), 60, ResManager.loadKDString("厂牌型号", "VehicleInvoiceValidator_8", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("producingarea"), 32, ResManager.loadKDString("产地", "VehicleInvoiceValidator_9", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("certificatenum"), 50, ResManager.loadKDString("合格证号", "VehicleInvoiceValidator_10", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("enginenum"), 60, ResManager.loadKDString("发动机号", "VehicleInvoiceValidator_11", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("vehicleidcode"), 23, ResManager.loadKDString("车辆识别代号/车架号码", "VehicleInvoiceValidator_12", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("producingname"), 40, ResManager.loadKDString("生产企业名称", "VehicleInvoiceValidator_13", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("salername"), 100, ResManager.loadKDString("销方名称", "VehicleInvoiceValidator_19", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("salertaxno"), 20, ResManager.loadKDString("销方税号", "VehicleInvoiceValidator_20", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("drawer"), 10, ResManager.loadKDString("开票人", "VehicleInvoiceValidator_21", "imc-sim-formplugin", new Object[0]));
        checkNullAndLength(vehicleInvoice.getString("goodscode"), 19, ResManager.loadKDString("税收分类编码", "VehicleInvoiceValidator_22", "imc-sim-formplugin", new Object[0]));
        String taxpremark = vehicleInvoice.getString("taxpremark");
        checkNull(taxpremark, ResManager.loadKDString("优惠政策类型", "VehicleInvoiceValidator_23", "imc-sim-formplugin", new Object[0]));
        checkLength(vehicleInvoice.getString("importcertificate"), 36, ResManager.loadKDString("进口证明书号", "VehicleInvoiceValidator_24", "imc-sim-formplugin", new Object[0]));
        checkLength(vehicleInvoice.getString("commodityinspectionnum"), 32, ResManager.loadKDString("商检单号", "VehicleInvoiceValidator_25", "imc-sim-formplugin", new Object[0]));
        // The amount is checked before the device. A bad amount is reported even when the device
        // is also unusable.
        checkAmount(vehicleInvoice, issuetype);
        // 设备编号必填，仅支持金税盘开具机动车销售统一发票
        String jqbh = vehicleInvoice.getString("jqbh");
        checkNull(jqbh, ResManager.loadKDString("设备编号", "VehicleInvoiceValidator_28", "imc-sim-formplugin", new Object[0]));
        // The device type is resolved from the device number, which the line above has already
        // required.
        String devType = DeviceUtil.getDevType(vehicleInvoice.getString("jqbh"));
        // Device type codes other than "2" and "3" are rejected with the EMPTY_PARAM error code,
        // using the gold-tax-disk message.
        if (!"2".equals(devType) && !"3".equals(devType)) {
            throw new MsgException(ErrorType.EMPTY_PARAM.getCode(), ResManager.loadKDString("仅支持金税盘开具机动车销售统一发票。", "VehicleInvoiceValidator_29", "imc-sim-formplugin", new Object[0]));
        }
    }

    /**
     * The checks run in this order: total non-zero, rate present, rate allowed, tax matches, sign
     * matches issue type. The first failure wins.
     */
    private static void checkAmount(DynamicObject vehicleInvoice, String issuetype) {
        BigDecimal totalamount = vehicleInvoice.getBigDecimal("totalamount");
        // A null or zero total is rejected, so the sign checks below only see non-zero amounts.
        if (MathUtils.isNullOrZero(totalamount)) {
            throw new MsgException(ErrorType.EMPTY_PARAM.getCode(), ResManager.loadKDString("价税合计不能为0", "VehicleInvoiceValidator_14", "imc-sim-formplugin", new Object[0]));
        }
        BigDecimal totaltax = vehicleInvoice.getBigDecimal("totaltax");
        String taxRate = vehicleInvoice.getString("taxrate");
        checkNull(taxRate, ResManager.loadKDString("税率", "VehicleInvoiceValidator_16", "imc-sim-formplugin", new Object[0]));
        // The rate is matched as a string against ApiVerifyUtil.getFloatTaxRate() using equals. A
        // numerically equal rate written in another format does not match.
        if (!Arrays.asList(ApiVerifyUtil.getFloatTaxRate()).contains(taxRate)) {
            throw new MsgException(ErrorType.EMPTY_PARAM.getCode(), ResManager.loadKDString("税率不合法", "VehicleInvoiceValidator_17", "imc-sim-formplugin", new Object[0]));
        }
        // Tax is computed from the total alone, with a zero second amount, using the stored rate.
        // compareTo ignores scale, so 13.00 and 13.0 count as equal.
        BigDecimal calcTax = TaxCalcUtil.calTax(totalamount, BigDecimal.ZERO, vehicleInvoice.getString("taxrate"), true);
        if (calcTax.compareTo(totaltax) != 0) {
            // The message shows the computed tax as is and the submitted tax rounded to two places
            // HALF_UP.
            throw new MsgException(String.format(ResManager.loadKDString("税额错误，实际税额%1$s,传入税额%2$s", "VehicleInvoiceValidator_33", "imc-sim-formplugin", new Object[0]), calcTax.toString(), totaltax.setScale(2, RoundingMode.HALF_UP).toString()));
        }
        // Issue type "0" (blue) needs a positive total, and "1" (red) a negative one. Other
        // issue-type values skip both sign checks. A blue invoice of -100 whose tax matches fails
        // here, while one with a wrong tax fails on the tax check first.
        if (issuetype.equals("0") && totalamount.compareTo(BigDecimal.ZERO) < 0) {
            throw new MsgException(ResManager.loadKDString("开票类型为蓝票时，合计金额不能小于0", "VehicleInvoiceValidator_26", "imc-sim-formplugin", new Object[0]));
        }
        if (issuetype.equals("1") && totalamount.compareTo(BigDecimal.ZERO) > 0) {
            throw new MsgException(ResManager.loadKDString("开票类型为红票时，合计金额不能大于0", "VehicleInvoiceValidator_27", "imc-sim-formplugin", new Object[0]));
        }
    }

    public static void checkCharLength(String val, int length, String message) {
        // String.length counts UTF-16 units, so each Chinese character counts as one. Example:
        // "发动机号ABC" is 7 against a limit of 50. The value must be non-null.
        if (val.length() > length) {
            throw new MsgException(String.format(ResManager.loadKDString("%1$s长度不能超过%2$s（一个汉字1个字符长度）", "VehicleInvoiceValidator_43", "imc-sim-formplugin", new Object[0]), message, length));
        }
    }

    public static void checkNullAndCharLength(String val, int length, String message) {
        // The null check runs first, so checkCharLength only sees non-blank values.
        checkNull(val, message);
        checkCharLength(val, length, message);
    }

    public static void checkNullAndLength(String val, int length, String message) {
        // The blank check runs before the GBK length limit. Blank values fail with "%s不能为空" before
        // length is considered.
        checkNull(val, message);
        checkLength(val, length, message);
    }

    public static void checkNull(String val, String message) {
        // A value counts as empty when StringUtils.isBlank is true for it. The message is the
        // localized "%s不能为空" template with the field label substituted.
        if (StringUtils.isBlank(val)) {
            throw new MsgException(String.format(ResManager.loadKDString("%s不能为空", "VehicleInvoiceValidator_34", "imc-sim-formplugin", new Object[0]), message));
        }
    }

    public static void checkLength(String val, int length, String message) {
        // Blank values pass, so optional fields are only limited when filled in.
        if (StringUtils.isBlank(val)) {
            return;
        }
        // Length is measured by GBKUtils.getGBKLength, so this limit can be reached with fewer
        // Chinese characters than checkCharLength would allow.
        if (GBKUtils.getGBKLength(val) > length) {
            throw new MsgException(String.format(InvoiceCheckService.GBK_LEN_ERR_MSG_TEMPLATE, message, length));
        }
    }

    public static String checkNullAndLengthMessage(String val, int length, String message) {
        // Concatenates both results. A blank value yields only the empty-field text, since
        // checkLengthMessage returns "" for blank. An empty result means valid.
        return checkNullMessage(val, message) + checkLengthMessage(val, length, message);
    }

    public static String checkNullMessage(String val, String message) {
        if (StringUtils.isBlank(val)) {
            // Unlike checkLengthMessage, this text has no trailing ";".
            return String.format(ResManager.loadKDString("%s不能为空", "VehicleInvoiceValidator_34", "imc-sim-formplugin", new Object[0]), message);
        } else return "";
    }

    public static String checkLengthMessage(String val, int length, String message) {
        if (StringUtils.isBlank(val)) {
            return "";
        }
        if (GBKUtils.getGBKLength(val) > length) {
            // A ";" is appended so that several such messages can be joined into one string.
            return String.format(InvoiceCheckService.GBK_LEN_ERR_MSG_TEMPLATE, message, length) + ";";
        }
        return "";
    }

    public static String checkIsNumberMessage(String val, String message) {
        // A blank value gets the empty-field text. Otherwise, text that BigDecimalUtil.isNumber
        // rejects gets the "必须为数值类型" text, and valid numbers return "".
        if (StringUtils.isBlank(val)) {
            return String.format(ResManager.loadKDString("%s不能为空", "VehicleInvoiceValidator_34", "imc-sim-formplugin", new Object[0]), message);
        }
        if (!BigDecimalUtil.isNumber(val)) {
            return String.format(ResManager.loadKDString("%s必须为数值类型", "VehicleInvoiceValidator_35", "imc-sim-formplugin", new Object[0]), message);
        }
        return "";
    }

}
