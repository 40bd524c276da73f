/*
 * Validates and formats user input for money amounts, cash share counts, identity numbers and
 * collection accounts. Any rejected value throws IllegalArgumentException with a user-facing
 * message. Amounts are carried as whole cents in a long, and money turns them back into text.
 * document runs input through normal before checking its characters.
 */
package app.garnotro.nativeclient;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Locale;

final class NativeBusinessPolicy {
  static long cents(String value) {
    // At most two decimals are allowed, so "12.5" becomes 1250 cents. "0.00" passes the pattern
    // but is rejected as zero below.
    if (value == null || !value.trim().matches("[0-9]+(\\.[0-9]{1,2})?")) throw new IllegalArgumentException("金额最多两位小数");
    try { long result = new BigDecimal(value.trim()).movePointRight(2).longValueExact();
      if (result < 1) throw new IllegalArgumentException("金额须大于零"); return result;
    } catch (ArithmeticException exception) { throw new IllegalArgumentException("金额超出本客户端准确整数分的表示范围"); }
  }
  static int cashCount(String value) {
    if (value == null || !value.trim().matches("[0-9]+")) throw new IllegalArgumentException("红包份数须为不小于1的整数");
    // Only digits pass. "0" is rejected, and values beyond the int range land in the catch.
    try { int result = new BigDecimal(value.trim()).intValueExact(); if (result < 1) throw new IllegalArgumentException("红包份数至少为1"); return result;
    } catch (ArithmeticException exception) { throw new IllegalArgumentException("红包份数超出本客户端整数的表示范围"); }
  }
  static void cashDistribution(long totalCents, int count) {
    // Requiring totalCents >= count gives every share at least one cent, so 5 cents over 6 shares
    // is rejected.
    if (totalCents < 1 || count < 1 || totalCents < count) throw new IllegalArgumentException("红包金额和份数须大于零，每份至少0.01元");
  }
  /**
   * Scale 2 renders 1250 as "12.50".
   */
  static String money(long cents) {return BigDecimal.valueOf(cents, 2).toPlainString();}
  /**
   * NFKC folds full-width digits and letters to ASCII, and null becomes empty.
   */
  static String normal(String value) {return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC).trim();}

  static String document(String raw, long nowMillis) {
    String value = normal(raw).toUpperCase(Locale.ROOT);
    if (!value.matches("[0-9]{17}[0-9X]")) throw new IllegalArgumentException("身份证号码应为18位，末位可以是X");
    try {
      // Characters 6 to 13 are read as year, month and day. An impossible date throws and is
      // reported with the same birth-date message.
      var birth = LocalDate.of(Integer.parseInt(value.substring(6, 10)),
          Integer.parseInt(value.substring(10, 12)), Integer.parseInt(value.substring(12, 14)));
      var today = Instant.ofEpochMilli(nowMillis).atZone(NativeDates.ZONE).toLocalDate();
      // Dates before 1800 or after today in NativeDates.ZONE are rejected the same way.
      if (birth.getYear() < 1800 || birth.isAfter(today)) throw new IllegalArgumentException();
    } catch (Exception exception) {throw new IllegalArgumentException("身份证号码中的出生日期不正确，请检查");}
    int[] weight = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2}; int total = 0;
    // The weighted sum of the first 17 digits, taken modulo 11, indexes the table string to give
    // the required last character.
    for (int i = 0; i < 17; i++) total += (value.charAt(i) - '0') * weight[i];
    if (value.charAt(17) != "10X98765432".charAt(total % 11))
      throw new IllegalArgumentException("身份证号码校验位不正确，请检查");
    return value;
  }

  static String status(String value) {
    // A null value throws NullPointerException. Unknown codes get the generic progress label.
    return switch (value) {
      case "none" -> "未提交"; case "pending" -> "审核中";
      case "submitted" -> "已提交"; case "open" -> "可领取";
      case "approved" -> "已通过"; case "rejected" -> "未通过"; case "paused" -> "已暂停";
      case "paying" -> "打款中"; case "paid", "settled" -> "已到账";
      case "external_paid" -> "已确认人工兑付";
      case "claimed" -> "已领取"; case "expired" -> "已过期";
      case "cancelled" -> "已取消"; case "closed" -> "已关闭"; default -> "请查看处理进度";
    };
  }

  static void collection(String method, String holder, String account, String bank, String branch,
      String phone, boolean personal, boolean advanced) {
    // All arguments must be non-null. The holder is checked first, so an unknown method with no
    // holder reports the holder message.
    if (holder.isEmpty()) throw new IllegalArgumentException("请填写收款人姓名");
    if (method.equals("bank")) {
      if (!account.matches("[0-9]+")) throw new IllegalArgumentException("银行卡号只能填写数字");
      if (bank.isEmpty()) throw new IllegalArgumentException("请填写银行名称");
      // Personal accounts without the advanced option need only a digit account and a bank name.
      if (personal && !advanced) return;
      if (branch.isEmpty()) throw new IllegalArgumentException("请填写开户银行");
      // Non-personal accounts also need the reserved phone number.
      if (!personal && phone.isEmpty()) throw new IllegalArgumentException("请填写银行预留手机号");
    } else if (method.equals("alipay")) {
      // Accepts an 11-digit number starting with 1 and then 3-9, or an address with one @ and a
      // dot after it.
      if (!account.matches("1[3-9][0-9]{9}|[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new IllegalArgumentException("支付宝账号须为本人手机号或邮箱");
    } else if (method.equals("wechat")) {
      // Accepts an ID of 6 to 20 characters starting with a letter, or the same phone pattern.
      if (!account.matches("[A-Za-z][A-Za-z0-9_-]{5,19}|1[3-9][0-9]{9}")) throw new IllegalArgumentException("请填写本人微信号或绑定手机号");
    } else throw new IllegalArgumentException("不支持的收款方式");
  }
}
