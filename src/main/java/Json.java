/*
 * Parses JSON text by recursive descent over one string and a shared cursor. parse calls value,
 * which looks at the next non-space character and hands off to object, array, string or number.
 * Each of those moves the index i past what it read, so the next step starts there. Objects become
 * insertion-ordered LinkedHashMaps and arrays ArrayLists. Integers become Long (Double when they
 * overflow long), other numbers Double, and the null literal stays Java null. The static obj, arr,
 * str and num helpers read the parsed tree with fallbacks instead of casts that could fail.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 自带的小 JSON 读取器：清单、版本 json、资源索引都走它。对象保序，整数给 Long，小数给 Double。 */
public final class Json {

    private final String s;
    /**
     * Cursor into s shared by every parse step; each step leaves it just past what it consumed,
     * and err reports it as the failure position.
     */
    private int i;

    private Json(String s) { this.s = s; }

    public static Object parse(String text) throws IOException {
        if (text == null) throw new IOException("JSON 是空的");
        Json p = new Json(text);
        Object v = p.value();
        // Trailing whitespace is allowed, but anything else after the first complete value fails;
        // e.g. "{} x" reads the object up to index 2, skips to 3 and fails at position 3.
        p.ws();
        if (p.i < p.s.length()) throw p.err("多余的内容");
        return v;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : Collections.emptyMap(); }

    @SuppressWarnings("unchecked")
    public static List<Object> arr(Object o) { return o instanceof List ? (List<Object>) o : Collections.emptyList(); }

    /**
     * Null gives def; other non-strings go through String.valueOf, so a Long 5 becomes "5" and a
     * Double 5.0 becomes "5.0".
     */
    public static String str(Object o, String def) { return o == null ? def : o instanceof String ? (String) o : String.valueOf(o); }

    /**
     * Only a Number counts, so the string "5" gives def; a Double is cut by longValue, so 2.9
     * becomes 2.
     */
    public static long num(Object o, long def) { return o instanceof Number ? ((Number) o).longValue() : def; }

    // -------- 解析 --------

    private IOException err(String what) { return new IOException("JSON 坏了（" + what + "，位置 " + i + "）"); }

    /**
     * Character.isWhitespace also accepts characters beyond JSON's space, tab, newline and
     * carriage return.
     */
    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private Object value() throws IOException {
        ws();
        if (i >= s.length()) throw err("提前结束");
        char c = s.charAt(i);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        // The keyword checks match a prefix only, so "nullx" reads null here and leaves "x" for
        // the caller to reject as leftover or as a missing separator.
        if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
        if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
        if (s.startsWith("null", i)) { i += 4; return null; }
        // A number must start with '-' or a digit; a leading '+' or '.' falls through to the error
        // below.
        if (c == '-' || (c >= '0' && c <= '9')) return number();
        throw err("认不出 '" + c + "'");
    }

    /**
     * Entered with i on '{'. A repeated key keeps its last value, while LinkedHashMap keeps the
     * position where the key first appeared.
     */
    private Map<String, Object> object() throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        i++; ws();
        if (i < s.length() && s.charAt(i) == '}') { i++; return m; }
        while (true) {
            ws();
            if (i >= s.length() || s.charAt(i) != '"') throw err("要键名");
            String k = string();
            ws();
            if (i >= s.length() || s.charAt(i) != ':') throw err("要冒号");
            i++;
            m.put(k, value());
            ws();
            // A comma loops back to demand another key, so a trailing comma as in {"a":1,} fails
            // with the missing-key error.
            if (i < s.length() && s.charAt(i) == ',') { i++; continue; }
            if (i < s.length() && s.charAt(i) == '}') { i++; return m; }
            throw err("对象没收尾");
        }
    }

    /**
     * Entered with i on '['. The empty case is checked only right after the bracket, so [1,] sends
     * ']' to value, which rejects it.
     */
    private List<Object> array() throws IOException {
        List<Object> a = new ArrayList<>();
        i++; ws();
        if (i < s.length() && s.charAt(i) == ']') { i++; return a; }
        while (true) {
            a.add(value());
            ws();
            if (i < s.length() && s.charAt(i) == ',') { i++; continue; }
            if (i < s.length() && s.charAt(i) == ']') { i++; return a; }
            throw err("数组没收尾");
        }
    }

    /**
     * Entered with i on the opening quote; reads to the next unescaped quote, decoding escapes,
     * and copies every other character, control characters included, unchanged.
     */
    private String string() throws IOException {
        StringBuilder b = new StringBuilder();
        i++;
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            // A backslash as the last character breaks out of the loop into the
            // unterminated-string error.
            if (i >= s.length()) break;
            char e = s.charAt(i++);
            switch (e) {
                case '"': case '\\': case '/': b.append(e); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'u':
                    if (i + 4 > s.length()) throw err("\\u 不完整");
                    try { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); }
                    catch (NumberFormatException x) { throw err("\\u 不是十六进制"); }
                    i += 4; break;
                default: throw err("坏的转义 \\" + e);
            }
        }
        throw err("字符串没收尾");
    }

    /**
     * Collects any run of digits, signs, dots and exponent letters without checking their order,
     * and leaves the parse calls to reject bad shapes such as "1-2". Text with no dot or exponent
     * becomes a Long, so 42 is a Long while 42.0 and 4e1 are Doubles. 9223372036854775808
     * overflows long and becomes a Double instead.
     */
    private Number number() throws IOException {
        int st = i;
        if (s.charAt(i) == '-') i++;
        while (i < s.length() && "0123456789+-.eE".indexOf(s.charAt(i)) >= 0) i++;
        String t = s.substring(st, i);
        try {
            if (t.indexOf('.') < 0 && t.indexOf('e') < 0 && t.indexOf('E') < 0) {
                try { return Long.parseLong(t); } catch (NumberFormatException big) { return Double.parseDouble(t); }
            }
            return Double.parseDouble(t);
        } catch (NumberFormatException x) { throw err("坏的数字 " + t); }
    }
}
