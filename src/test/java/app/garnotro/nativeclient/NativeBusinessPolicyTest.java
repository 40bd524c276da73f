/*
 * Checks NativeBusinessPolicy's input rules: amounts in hundredths, identity numbers with their
 * check character, and collection account formats per payment method. Also checks that
 * NativeAvatarPng produces a PNG that decodes back to the same pixels.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes BitmapFactory really decode the PNG, so its pixels can be compared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeBusinessPolicyTest {
  /**
   * A fixed timestamp in milliseconds is passed to document, so the result does not depend on the
   * clock.
   */
  private static final long NOW = 1_780_000_000_000L;

  @Test public void amountsTakeAtMostTwoDecimals() {
    // cents trims spaces and counts hundredths: " 12.34 " gives 1234 and "5" gives 500. The loop
    // shows that three decimals, a minus sign, exponent form, non-numbers and zero are all
    // rejected.
    assertEquals(1234, NativeBusinessPolicy.cents(" 12.34 "));
    assertEquals(500, NativeBusinessPolicy.cents("5"));
    for (String bad : new String[] {"1.234", "-1", "1e2", "abc", "0"})
      assertThrows(bad, IllegalArgumentException.class, () -> NativeBusinessPolicy.cents(bad));
    assertThrows(IllegalArgumentException.class, () -> NativeBusinessPolicy.cashCount("0"));
  }

  @Test public void identityNumberNeedsItsCheckCharacter() {
    // A lowercase final x is accepted and returned uppercase. A wrong final digit fails with the
    // check-character message, and a 17-character number is rejected.
    assertEquals("11010519900307128X", NativeBusinessPolicy.document("11010519900307128x", NOW));
    IllegalArgumentException wrong = assertThrows(IllegalArgumentException.class,
        () -> NativeBusinessPolicy.document("110105199003071281", NOW));
    assertEquals("身份证号码校验位不正确，请检查", wrong.getMessage());
    assertThrows(IllegalArgumentException.class, () -> NativeBusinessPolicy.document("11010519900307128", NOW));
  }

  @Test public void collectionAccountsFollowTheirMethod() {
    // alipay accepts a phone number or an email address, wechat accepts an id with letters,
    // digits, underscore and hyphen, and bank accepts a digit-only number with a bank name.
    NativeBusinessPolicy.collection("alipay", "张三", "13800138000", "", "", "", true, false);
    NativeBusinessPolicy.collection("alipay", "张三", "zs@example.com", "", "", "", true, false);
    NativeBusinessPolicy.collection("wechat", "张三", "zhang_san-01", "", "", "", true, false);
    NativeBusinessPolicy.collection("bank", "张三", "6222020200001234", "工商银行", "", "", true, false);
    // Rejected inputs: alipay with a bare name, wechat starting with a digit, bank with a hyphen,
    // and an unknown method.
    String[][] bad = {{"alipay", "zhangsan"}, {"wechat", "1zhang"}, {"bank", "6222-0202"}, {"paypal", "x"}};
    for (String[] row : bad)
      assertThrows(row[0], IllegalArgumentException.class,
          () -> NativeBusinessPolicy.collection(row[0], "张三", row[1], "工商银行", "", "", true, false));
  }

  @Test public void avatarPreviewIsAPngThatDecodesToTheSamePixels() throws Exception {
    // Four opaque pixels form a 2x2 image of width 2. An exact match after decoding shows the
    // encoding is lossless and keeps the channel order.
    int[] pixels = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff};
    byte[] png = NativeAvatarPng.encode(pixels, 2);
    Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
    int[] decoded = new int[4];
    bitmap.getPixels(decoded, 0, 2, 0, 0, 2, 2);
    assertArrayEquals(pixels, decoded);
  }
}
