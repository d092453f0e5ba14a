/*
 * Classifies URL strings as HTTPS, first-party, embeddable web, OAuth login web or external-app
 * links, and maps file extensions to MIME types. Each check starts from parse, which returns null
 * for null input, strings over 16 KiB or URI syntax errors, so the checks answer false instead of
 * throwing. UpdateManager builds its feed address from HOME and checks package URLs with
 * isFirstParty.
 */
package cn.galvibex.linxtech;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class UrlPolicy {
  public static final String HOME = "https://app.site.example/";
  /**
   * Scheme names are matched in isExternalApp after the URI's scheme is lowercased.
   */
  private static final Set<String> EXTERNAL = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("weixin", "alipays", "alipay",
      "mqq", "mqqapi", "mqqopensdkapi", "dingtalk", "sinaweibo", "weibosdk", "snssdk1128", "snssdk143")));
  private UrlPolicy() {}
  public static URI parse(String value) { if (value == null || value.length() > 16 * 1024) return null; try { return new URI(value); } catch (Exception e) { return null; } }
  /**
   * Requires an https scheme in any case, a host that parsed, and no user-info part; getPort() is
   * -1 when no port is written.
   */
  public static boolean isHttps(String value) {
    URI uri = parse(value); if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null ||
        uri.getUserInfo() != null) return false;
    int port = uri.getPort(); return port == -1 || port >= 0 && port <= 65535;
  }
  public static boolean isWebNavigation(String value) { return isHttps(value); }
  /**
   * The host must equal HOME's host, ignoring case, with no port or port 443, so a URL on port
   * 8443 of the same host is rejected.
   */
  public static boolean isFirstParty(String value) {
    URI uri = parse(value); return isHttps(value) && "app.site.example".equalsIgnoreCase(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443);
  }
  /**
   * Hosts must match exactly, so subdomains of the two allowed hosts are rejected; non-default
   * ports other than 443 are rejected as well.
   */
  public static boolean isEmbeddedWeb(String value) {
    URI uri = parse(value); if (!isHttps(value) || uri == null) return false;
    if (uri.getPort() != -1 && uri.getPort() != 443) return false;
    String host = uri.getHost();
    return "app.site.example".equalsIgnoreCase(host) || "partner.example".equalsIgnoreCase(host);
  }
  public static boolean isExternalApp(String value) {
    URI uri = parse(value); return uri != null && uri.getScheme() != null && EXTERNAL.contains(uri.getScheme().toLowerCase(Locale.ROOT));
  }
  /**
   * Two hosts match exactly; for each listed suffix s, the host must equal s or end with "." + s,
   * so a subdomain passes but a host that merely ends in the same letters does not.
   */
  public static boolean isOAuthWeb(String value) {
    URI uri = parse(value);
    if (!isHttps(value) || uri == null || uri.getPort() != -1 && uri.getPort() != 443) return false;
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    if (host.equals("wxaurl.cn") || host.equals("wxmpurl.cn")) return true;
    for (String suffix : new String[]{"qq.com", "alipay.com", "baidu.com", "douyin.com", "github.com", "gitee.com", "huawei.com"}) {
      if (host.equals(suffix) || host.endsWith("." + suffix)) return true;
    }
    return false;
  }
  /**
   * Keys carry the leading dot. Other input, once trimmed and lowercased, is returned only if it
   * already has the type/subtype form: " Image/GIF " gives "image/gif", ".gif" gives "" and null
   * gives "".
   */
  public static String mimeType(String extension) {
    if (extension == null) return "";
    extension = extension.trim().toLowerCase(Locale.ROOT);
    switch (extension) {
      case ".jpg": case ".jpeg": return "image/jpeg";
      case ".png": return "image/png";
      case ".webp": return "image/webp";
      case ".webm": return "video/webm";
      case ".mp4": return "video/mp4";
      case ".mov": return "video/quicktime";
      case ".pdf": return "application/pdf";
      default: return extension.matches("[a-z0-9!#$&^_.+-]+/(?:[a-z0-9!#$&^_.+-]+|\\*)") ? extension : "";
    }
  }
}
