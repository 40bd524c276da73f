package app.garnotro.nativeclient;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

final class NativeBusinessPolicy {
  static long cents(String value) {
    if (value == null || !value.trim().matches("")) throw new IllegalArgumentException("金额最多两位小数");
    try { long result = new BigDecimal(value.trim()).movePointRight(2).longValueExact();
      if (result < 1) throw new IllegalArgumentException("金额须大于零"); return result;
    } catch (ArithmeticException exception) { throw new IllegalArgumentException("金额超出本客户端准确整数分的表示范围"); }
  }
  static int cashCount(String value) {
    if (value == null || !value.trim().matches("[0-9]+")) throw new IllegalArgumentException("");
    try { int result = new BigDecimal(value.trim()).intValueExact(); if (result < 1) throw new IllegalArgumentException(""); return result;
    } catch (ArithmeticException exception) { throw new IllegalArgumentException("红包份数超出本客户端整数的表示范围"); }
  }
  static void cashDistribution(long totalCents, int count) {
    if (totalCents < 1 || count < 1 || totalCents < count) throw new IllegalArgumentException("红包金额和份数须大于零，每份至少0.01元");
  }
  static String money(long cents) {return BigDecimal.valueOf(cents, 2).setScale(2).toPlainString() + "";}
  static String normal(String value) {return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC).trim();}

  static String document(String raw, long nowMillis) {
    String value = normal(raw).toUpperCase(Locale.ROOT);
    if (!value.matches("")) throw new IllegalArgumentException("身份证号码应为18位，末位可以是X");
    try {
      var birth = LocalDate.of(Integer.parseInt(value.substring(6, 10)),
          Integer.parseInt(value.substring(10, 12)), Integer.parseInt(value.substring(12, 14)));
      var today = Instant.ofEpochMilli(nowMillis).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate();
      if (birth.getYear() < 1800 || birth.isAfter(today)) throw new IllegalArgumentException();
    } catch (Exception exception) {throw new IllegalArgumentException("身份证号码中的出生日期不正确，请检查");}
    int[] weight = {}; int total = 0;
    for (int i = 0; i < 17; i++) total += (value.charAt(i) - '0') * weight[i];
    if (value.charAt(17) != "".charAt(total % 11))
      throw new IllegalArgumentException("");
    return value;
  }

  static String status(String value) {
    return switch (value) {
      case "none" -> ""; case "pending" -> "";
      case "submitted" -> ""; case "open" -> "";
      case "approved" -> ""; case "rejected" -> ""; case "paused" -> "";
      case "paying" -> ""; case "paid", "settled" -> "";
      case "external_paid" -> "已确认人工兑付";
      case "claimed" -> ""; case "expired" -> "";
      case "cancelled" -> ""; case "closed" -> ""; default -> "请查看处理进度";
    };
  }

  static void collection(String method, String holder, String account, String bank, String branch,
      String phone, boolean personal, boolean advanced) {
    if (holder.isEmpty()) throw new IllegalArgumentException("请填写收款人姓名");
    if (method.equals("bank")) {
      if (!account.matches("[0-9]+")) throw new IllegalArgumentException("");
      if (bank.isEmpty()) throw new IllegalArgumentException("请填写银行名称");
      if (personal && !advanced) return;
      if (branch.isEmpty()) throw new IllegalArgumentException("请填写开户银行");
      if (!personal && phone.isEmpty()) throw new IllegalArgumentException("请填写银行预留手机号");
    } else if (method.equals("alipay")) {
      if (!account.matches("")) throw new IllegalArgumentException("支付宝账号须为本人手机号或邮箱");
    } else if (method.equals("wechat")) {
      if (!account.matches("")) throw new IllegalArgumentException("请填写本人微信号或绑定手机号");
    } else throw new IllegalArgumentException("");
  }
}
