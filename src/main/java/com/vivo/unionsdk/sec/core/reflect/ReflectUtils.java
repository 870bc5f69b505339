/*
 * Builds reflective call chains from JSON, runs them, and offers string checks over the results.
 * parseCallSpecs turns a JSON array into CallSpec objects through buildCallSpec and convertArg.
 * invokeChain replays them against a starting object, and jsonFieldContainsAny and jsonFieldAtMost
 * combine the two to test the value reached at the end of the chain. Failures in parsing or
 * invocation are swallowed and come back as null, which the checks turn into their default or
 * false result. The other helpers are stateless regex, containment and joining utilities.
 */
package com.vivo.unionsdk.sec.core.reflect;

import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 反射助手工具类, 提供方法名，参数类型和参数值构建方法及其相应调用
 * @noinspection unchecked
 */
public class ReflectUtils {
    /**
     * @noinspection SameParameterValue
     */
    private static Method findMethod(Class<?> clazz, String name,
                                     Class<?>[] parameterTypes)
            throws NoSuchMethodException {
        // getMethod only finds public methods, declared or inherited, whose parameter types match
        // exactly; no match throws NoSuchMethodException, which invokeChain turns into a null
        // result.
        Method res = clazz.getMethod(name, parameterTypes);
        res.setAccessible(true);
        return res;
    }

    /** 检查值是否能匹配指定正则 */
    public static boolean regexFind(String target, String regex) {
        // An empty target or regex counts as no match and is not compiled.
        if (TextUtils.isEmpty(regex) || TextUtils.isEmpty(target)) return false;
        Pattern p = Pattern.compile(regex);
        // find() accepts a match anywhere in the target, so the regex need not cover the whole
        // string.
        return p.matcher(target).find();
    }

    /** 从一个起始对象开始，依次调用方法链 */
    public static Object invokeChain(Object obj, List<CallSpec> calls) {
        // Returns null for a null start, a null or empty call list, or any exception thrown while
        // looking up or invoking a step.
        if (obj == null) return null;
        if (calls == null) return null;

        try {
            for (int i = 0; i < calls.size(); ++i) {
                CallSpec call = calls.get(i);

                // The class is read again on each step because the previous call's return value
                // may have replaced the target.
                Class<?> clazz = obj.getClass();
                // A null argument is rejected only when the spec has no parameter types; with
                // declared types, null is passed on to invoke.
                if (hasNullArg(call.args) && (call.paramTypes == null || call.paramTypes.length == 0)) {
                    throw new IllegalArgumentException("Null argument present for " + call.name);
                }
                Method method = findMethod(clazz, call.name, call.paramTypes);

                Object ret = method.invoke(obj, call.args);
                // Only a non-null return replaces the target, so a call that returns null or is
                // flagged false leaves the next step running on the same object.
                if (call.setTargetToReturn && ret != null) obj = ret;
            }

            // The result is the final target, not the last return value: for [getA flagged true,
            // getB flagged false] it is the object getA returned.
            return calls.isEmpty() ? null : obj;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean hasNullArg(Object[] args) {
        for (Object arg : args) {
            if (arg == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Type names other than int, long and boolean are loaded with Class.forName, so they must be
     * fully qualified, such as java.lang.String. Each argument is converted against the type at
     * the same index, so args must not outnumber paramTypes.
     */
    public static CallSpec buildCallSpec(String method,
                                         List<String> paramTypes,
                                         List<Object> args,
                                         boolean setTargetToReturn) throws ClassNotFoundException {
        Class<?>[] types = new Class<?>[0];
        if (paramTypes != null && !paramTypes.isEmpty()) {
            types = new Class<?>[paramTypes.size()];
            for (int i = 0; i < paramTypes.size(); ++i) {
                String t = paramTypes.get(i);
                if (t.equals("int")) {
                    types[i] = int.class;
                } else if (t.equals("long")) {
                    types[i] = long.class;
                } else if (t.equals("boolean")) {
                    types[i] = boolean.class;
                } else {
                    types[i] = Class.forName(t);
                }
            }
        }
        Object[] convertedArgs = new Object[args.size()];
        for (int i = 0; i < args.size(); ++i) {
            // For example, paramTypes ["int"] with args ["42"] yields the boxed Integer 42, ready
            // for invoke.
            convertedArgs[i] = convertArg(args.get(i), types[i]);
        }
        return new CallSpec(method, types, convertedArgs, setTargetToReturn);
    }

    /**
     * Values are converted only toward int, long and boolean, primitive or boxed; other targets
     * get the value unchanged, except that the string "null" becomes null.
     */
    private static Object convertArg(Object value, Class<?> target) {
        if (value == null) {
            return null;
        }

        // 处理基本类型转换
        if (target == int.class || target == Integer.class) {
            // A Number is narrowed with intValue, so 3.9 becomes 3; a non-numeric string makes
            // parseInt throw, which makes parseCallSpecs return null.
            if (value instanceof Number) {
                return ((Number) value).intValue();
            } else if (value instanceof String) {
                return Integer.parseInt((String) value);
            }
        }
        if (target == long.class || target == Long.class) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            } else if (value instanceof String) {
                return Long.parseLong((String) value);
            }
        }
        if (target == boolean.class || target == Boolean.class) {
            // Other value types fall through unchanged, so a Number passed for a boolean stays a
            // Number.
            if (value instanceof Boolean) {
                return value;
            } else if (value instanceof String) {
                return Boolean.parseBoolean((String) value);
            }
        }

        // 处理字符串形式的null
        if (value instanceof String && "null".equals(value)) {
            return null;
        }
        return value;
    }

    /**
     * Expects a JSON array of objects, each with a required "name" and "setTargetToReturn" and
     * optional "paramTypes" and "args" arrays, such as
     * [{"name":"toString","setTargetToReturn":true}]. A missing required key, a bad type name or a
     * failed conversion returns null for the whole list.
     */
    public static List<CallSpec> parseCallSpecs(String json) {
        try {
            if (TextUtils.isEmpty(json)) return null;
            JSONArray array = new JSONArray(json);
            List<CallSpec> specs = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String name = obj.getString("name");
                List<String> paramTypes = new ArrayList<>();
                if (obj.has("paramTypes")) {
                    JSONArray types = obj.getJSONArray("paramTypes");
                    for (int j = 0; j < types.length(); j++) {
                        Object type = types.get(j);
                        // JSON null is kept as a null entry so the type indices still line up with
                        // args.
                        if (type == JSONObject.NULL) {
                            paramTypes.add(null);
                        } else {
                            paramTypes.add((String) type);
                        }
                    }
                }
                List<Object> args = new ArrayList<>();
                if (obj.has("args")) {
                    JSONArray jsonArgs = obj.getJSONArray("args");
                    for (int j = 0; j < jsonArgs.length(); j++) {
                        Object v = jsonArgs.get(j);
                        if (v == JSONObject.NULL) {
                            args.add(null);
                        } else if (v instanceof Number) {
                            args.add(v);
                        } else if (v instanceof Boolean) {
                            args.add(v);
                        } else if (v instanceof String && "null".equals(v)) {
                            args.add(null);
                        } else if (v instanceof String) {
                            args.add(v);
                        } else {
                            // Nested arrays or objects are passed on as their JSON text.
                            args.add(v.toString());
                        }
                    }
                }
                // getBoolean throws if the key is absent, so every step must state this flag.
                boolean setTargetToReturn = obj.getBoolean("setTargetToReturn");
                specs.add(ReflectUtils.buildCallSpec(name, paramTypes, args, setTargetToReturn));
            }
            return specs;
        } catch (Throwable e) {
            return null;
        }
    }

    /** 检查字符串值是否包含指定字符串 */
    public static boolean stringContainsAny(Object target, List<String> strings, boolean defaultRet) {
        /*
        实现遍历列表字符串，如果 target 包含列表中的字符串，那么返回 true
        如果列表为空那么返回 defaultRet
        如果 target 不是字符串时，那么返回 defaultRet
        */
        if (target == null) return defaultRet;
        // A non-String target, even another CharSequence, returns defaultRet.
        if (!(target instanceof String)) return defaultRet;
        if (strings == null || strings.isEmpty()) return defaultRet;
        // An empty string in the list matches every target, since contains("") is always true.
        for (String str : strings) {
            if (((String) target).contains(str)) return true;
        }
        return false;
    }

    /** 检查按调用链取得的字符串是否包含指定字符串 */
    public static boolean jsonFieldContainsAny(Object target, String path, List<String> strings, boolean defaultRet) {
        if (target == null) return defaultRet;

        // path holds the JSON call-spec text; text that cannot be parsed gives a null list, so
        // invokeChain returns null and defaultRet comes back.
        Object data = invokeChain(target, parseCallSpecs(path));
        if (data == null) return defaultRet;
        // The chain's result must itself be a String; numbers and other objects are not converted.
        if (!(data instanceof String)) return defaultRet;
        if (strings == null || strings.isEmpty()) return defaultRet;

        for (String str : strings) {
            if (((String) data).contains(str)) return true;
        }
        return false;
    }

    /** 检查按调用链取得的数值是否小于等于指定值 */
    public static boolean jsonFieldAtMost(Object obj, String path, long expect) {
        // A null or unparseable path, or a failing chain, gives false instead of a comparison.
        Object data = invokeChain(obj, parseCallSpecs(path));
        if (data == null) return false;
        long value;
        // The result must be a String of digits; a non-String fails the cast and returns false.
        // For example, "100" against expect 200 gives true.
        try { value = Long.parseLong((String) data); }
        catch (Throwable ignored) { return false; }
        return value <= expect;
    }

    /** 检查值中提取指定正则所有项 */
    public static String findAllMatches(String target, String regex) {
        if (TextUtils.isEmpty(regex) || TextUtils.isEmpty(target)) return "";
        List<String> matchingPackages = new ArrayList<>();
        // Unlike regexFind, this matching ignores case.
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(target);
        while (m.find()) matchingPackages.add(m.group());
        // Matches are joined in order with ";", so regex "ab" on "xAByab" gives "AB;ab"; no match
        // gives "".
        return joinWith(matchingPackages, ";");
    }

    /** 使用分隔符拼接列表 */
    public static String joinWith(List<String> elements, String delimiter) {
        if (elements == null || elements.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.size(); i++) {
            sb.append(elements.get(i));
            // The delimiter goes only between elements, so ["a","b"] with ";" gives "a;b" with no
            // trailing separator.
            if (i < elements.size() - 1) {
                sb.append(delimiter);
            }
        }

        return sb.toString();
    }

    /** 检查字符串是否包含任意列表字符串 */
    public static boolean containsAnyItem(String target, List<String> items) {
        // Unlike stringContainsAny, empty inputs give false, not a default chosen by the caller.
        if (items == null || items.isEmpty() || TextUtils.isEmpty(target)) {
            return false;
        }

        for (String item : items) {
            if (target.contains(item)) {
                return true;
            }
        }

        return false;
    }
}
