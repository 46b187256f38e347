/*
 * Converts objects to org.json values by calling their getters, and JSON text back into new
 * objects by calling their setters, matching JSON keys to field names. The writing path runs
 * toJsonString, toJsonObject, processObjectField and processField, which places each value through
 * fillJsonObject, and recurses through toJsonObject and toJsonArray for nested beans and lists.
 * The reading path runs parse and parseFromJsonObject, which finds each field with getField,
 * builds nested objects and lists recursively, and uses toNumberOfType to match JSON numbers to
 * the field type. Keys can optionally be converted between camelCase and underscore form. All
 * methods are static and keep no state between calls.
 */
package com.evvinor.tools;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过 getter/setter 反射在对象和 json 之间转换；
 * 字段名字用驼峰，json 可以用下划线，解析时会将下划线转成驼峰
 */
public class JsonParser {
    /**
     * Tag for the Log.e calls in processObjectField and getField; parseFromJsonObject logs under
     * its own "jsonparse" tag.
     */
    public static final String TAG = "JsonParser";

    /************* fill obj to json start************************/
    /**
     * obj 转 json 字符串，失败时返回空字符串
     *
     * @param object
     */
    public static String toJsonString(Object object) {
        // Keys keep the declared field names, e.g. "userName" stays "userName".
        return toJsonString(object, false);
    }

    /**
     * Any reflection or JSON exception, including the NullPointerException from a null object, is
     * printed and swallowed, so failure gives "" rather than null.
     */
    public static String toJsonString(Object object, boolean transCamelFieldToUnderLine) {
        JSONObject jsonObject = null;
        try {
            jsonObject = toJsonObject(object, transCamelFieldToUnderLine);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonObject != null) {
            return jsonObject.toString();
        }
        return "";
    }

    /**
     * obj 转 JSONObject，包括父类中有 getter 的字段
     *
     * @param object
     * @return JSONObject
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws JSONException
     */
    public static JSONObject toJsonObject(Object object, boolean transCamelFieldToUnderLine) throws InvocationTargetException, IllegalAccessException, JSONException {
        // Walks from the runtime class up to, but not including, Object, so inherited fields with
        // getters are written too; a superclass field with the same name as a subclass field is
        // processed later and its put replaces the key.
        JSONObject jsonObject = new JSONObject();
        Class objclass = object.getClass();
        for (; objclass != Object.class; objclass = objclass.getSuperclass()) {
            processObjectField(object, transCamelFieldToUnderLine, jsonObject, objclass);
        }
        return jsonObject;
    }

    private static void processObjectField(Object object, boolean transCamelFieldToUnderLine, JSONObject jsonObject, Class objclass) throws IllegalAccessException, InvocationTargetException, JSONException {
        // Only this class's own fields are seen here, including private and static ones; any that
        // have a matching getter are written.
        Field[] fieldList = objclass.getDeclaredFields();
        for (Field field : fieldList) {
            // "this$0" is the reference an inner class holds to its enclosing instance; skipping
            // it keeps the enclosing object out of the output.
            if (!field.getName().equalsIgnoreCase("this$0")) {
                String getMethodName = transFieldNameToGetMethodName(field.getName());
                Method method = null;
                try {
                    // Only a getter declared in this same class is found, in the "get" form or, as
                    // booleans have it, the "is" form.
                    method = objclass.getDeclaredMethod(getMethodName);
                } catch (NoSuchMethodException e) {
                    try {
                        // substring(3) drops "get", so "getOk" becomes "isOk".
                        method = objclass.getDeclaredMethod("is" + getMethodName.substring(3));
                    } catch (NoSuchMethodException e1) {
                        // With neither getter present the field is logged and gets no key at all.
                        Log.e(TAG, "processObjectField" + objclass.getName() + ", field.getName() : " + field.getName());
                        Log.e(TAG, "processObjectField : " + e.getCause() + " ; " + e.getMessage());
                    }
                }
                if (method != null) {
                    // setAccessible is never called, so a private getter makes invoke throw
                    // IllegalAccessException, which ends the whole conversion.
                    Object valueobj = method.invoke(object);
                    processField(transCamelFieldToUnderLine, jsonObject, field, valueobj);
                }
            }
        }
    }

    private static void processField(boolean transCamelFieldToUnderLine, JSONObject jsonObject, Field field, Object valueobj) throws IllegalAccessException, InvocationTargetException, JSONException {
        // List is tested first. Arrays and similar types fall to the last branch and are reflected
        // as beans.
        if (valueobj instanceof List) {

            List valueList = (List) valueobj;
            JSONArray jsonArray = toJsonArray(valueList, transCamelFieldToUnderLine);
            fillJsonObject(jsonObject, field, jsonArray, transCamelFieldToUnderLine);
        } else if (valueobj instanceof String) {
            fillJsonObject(jsonObject, field, valueobj, transCamelFieldToUnderLine);
        } else if (valueobj instanceof Integer) {
            fillJsonObject(jsonObject, field, valueobj, transCamelFieldToUnderLine);
        } else if (valueobj instanceof Long) {
            fillJsonObject(jsonObject, field, valueobj, transCamelFieldToUnderLine);
        } else if (valueobj instanceof Boolean) {
            fillJsonObject(jsonObject, field, valueobj, transCamelFieldToUnderLine);
        } else if (valueobj instanceof Double) {
            fillJsonObject(jsonObject, field, valueobj, transCamelFieldToUnderLine);
        } else if (valueobj instanceof JSONObject) {
            fillJsonObject(jsonObject, field, valueobj, transCamelFieldToUnderLine);
        } else if (valueobj instanceof JSONArray) {
            fillJsonObject(jsonObject, field, valueobj, transCamelFieldToUnderLine);
        } else if (valueobj instanceof Number || valueobj instanceof Character || valueobj instanceof Enum) {
            fillJsonObject(jsonObject, field, valueobj, transCamelFieldToUnderLine);
        } else if (valueobj instanceof Map) {
            // A Map becomes a JSONObject through the map constructor, not through getters.
            fillJsonObject(jsonObject, field, new JSONObject((Map) valueobj), transCamelFieldToUnderLine);
        } else {
            if (valueobj != null) {
                // Any other non-null value is treated as a bean and written as a nested object,
                // recursing through the same getter lookup.
                JSONObject jsonObject1 = toJsonObject(valueobj, transCamelFieldToUnderLine);
                fillJsonObject(jsonObject, field, jsonObject1, transCamelFieldToUnderLine);
            } else {
                // A null value is written as "", not left out; on parsing, "" is set back only
                // into a String field, and other field types log it and keep their default.
                fillJsonObject(jsonObject, field, "", transCamelFieldToUnderLine);
            }
        }
    }

    /**
     * With the flag set the key is rewritten, e.g. "userName" becomes "user_name".
     */
    private static void fillJsonObject(JSONObject jsonObject, Field field, Object value, boolean transCamelFieldToUnderLine) throws JSONException {
        if (transCamelFieldToUnderLine) {
            jsonObject.put(transCamelFieldToUnderLine(field.getName()), value);
        } else {
            jsonObject.put(field.getName(), value);
        }
    }

    private static JSONArray toJsonArray(List valueList, boolean transCamelFieldToUnderLine) throws IllegalAccessException, InvocationTargetException, JSONException {
        JSONArray jsonArray = new JSONArray();
        // Elements keep their list order; a null element falls to the bean branch, where
        // toJsonObject throws NullPointerException.
        for (Object item : valueList) {
            if (item instanceof String) {
                jsonArray.put(item);
            } else if (item instanceof Integer) {
                jsonArray.put(item);
            } else if (item instanceof Long) {
                jsonArray.put(item);
            } else if (item instanceof Boolean) {
                jsonArray.put(item);
            } else if (item instanceof Double) {
                jsonArray.put(item);
            } else if (item instanceof List) {
                //列表套列表
                JSONArray jsonArray1 = toJsonArray((List) item, transCamelFieldToUnderLine);
                jsonArray.put(jsonArray1);
            } else if (item instanceof JSONObject) {
                jsonArray.put(item);
            } else if (item instanceof JSONArray) {
                jsonArray.put(item);
            } else if (item instanceof Number || item instanceof Character || item instanceof Enum) {
                jsonArray.put(item);
            } else if (item instanceof Map) {
                jsonArray.put(new JSONObject((Map) item));
            } else {
                // Elements of any other type become nested objects built from their getters.
                JSONObject jsonObject = toJsonObject(item, transCamelFieldToUnderLine);
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }

    /**
     * 将驼峰转下划线法，但是只适用 字段名用驼峰，用json 字段名用_法，
     *
     * @param string
     * @return
     */
    private static String transCamelFieldToUnderLine(String string) {
        StringBuffer sb = new StringBuffer();
        char[] charArray = string.toCharArray();
        for (char item : charArray) {
            // Only ASCII 'A' to 'Z' are changed; adding 32 gives the lowercase letter, so
            // "userName" becomes "user_name" and a leading capital gives a leading underscore, as
            // "Id" becomes "_id".
            if (item >= 'A' && item <= 'Z') {
                sb.append("_");
                char newchar = (char) (item + 32);
                sb.append(newchar);
            } else {
                sb.append(item);
            }
        }
        return sb.toString();
    }

    /*****************fill json to object start*************************/

    /**
     * 解析数据
     * 1，json 中没有对应字段的 key 会被忽略，
     * 2，字段个数可以不一样，json 少，也可以，
     *
     * @param jsonString
     * @param classOfT
     * @param <T>
     * @return 解析失败时返回 null
     */
    public static <T> T parse(String jsonString, Class<T> classOfT) {
        // Invalid JSON or any failure while filling is printed and yields null; superObject is
        // null here, so a top-level non-static inner class is built with a null enclosing
        // instance.
        JSONObject jsonObject = null;
        T t = null;
        try {
            jsonObject = new JSONObject(jsonString);
            t = parseFromJsonObject(jsonObject, classOfT, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * fill obj with jsonObject
     *
     * @param jsonObject
     * @param classOfT
     * @param superObject 父对象
     * @param <T>
     * @return
     * @throws InstantiationException
     * @throws JSONException
     */
    public static <T> T parseFromJsonObject(JSONObject jsonObject, Class<T> classOfT, Object superObject) throws InstantiationException, JSONException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, ClassNotFoundException {
        T t = null;
        // A non-static inner class is built through its first public constructor with superObject
        // as the only argument, so that constructor must take just the enclosing instance.
        if (classOfT.getName().contains("$") && !Modifier.isStatic(classOfT.getModifiers())) {
            t = (T) classOfT.getConstructors()[0].newInstance(superObject);
        } else {
            // Needs a no-argument constructor this class can reach.
            t = classOfT.newInstance();
        }
        JSONArray nameList = jsonObject.names();
        // 空的 jsonobject 没有 names
        if (nameList == null) {
            return t;
        }
        for (int index = 0; index < nameList.length(); index++) {
            // Each key is mapped to a field of classOfT or of a superclass, filled through the setter
            // declared beside it. Keys with no such field are logged and ignored.
            String name = (String) nameList.get(index);
            Object object = jsonObject.get(name);
            // E.g. key "user_name" gives field "userName" and setter "setUserName".
            String fieldName = tranStringToCamelField(name);//将name 转成 字段命名
            String methodName = transFieldNameToSetMethodName(fieldName);
            Field field = getField(classOfT, fieldName);
            // Keys with no matching field are ignored.
            if (field != null) {
                if (object instanceof JSONArray) {
                    // The list element type comes from the field's generic argument, e.g. Foo for
                    // List<Foo>; a raw List gives null, which leaves scalar elements unconverted.
                    Type type = getGenericTypeFromField(field.getGenericType());
                    // The new object is passed down so inner-class elements get it as their
                    // enclosing instance.
                    List list = parseListFromJsonArray((JSONArray) object, type, t);
                    // The setter is looked up on the class that declares the field, with exactly
                    // the field's type as its parameter; a missing setter throws
                    // NoSuchMethodException and parse returns null.
                    Method method = field.getDeclaringClass().getDeclaredMethod(methodName, field.getType());
                    method.invoke(t, list);
                } else if (object instanceof JSONObject) {
                    JSONObject jsonObjectChild = (JSONObject) object;
                    // The child is created recursively with t as its enclosing instance.
                    Object childobj = parseFromJsonObject(jsonObjectChild, field.getType(), t);//这里又碰到一个要实例化外部类问题
                    Method method = field.getDeclaringClass().getDeclaredMethod(methodName, field.getType());
                    method.invoke(t, childobj);
                } else if (object instanceof String && field.getType() == object.getClass()) {
                    Method method = field.getDeclaringClass().getDeclaredMethod(methodName, field.getType());
                    method.invoke(t, object);
                } else if (object instanceof Integer) {
                    // Method.invoke unboxes and widens, so an Integer can fill an int, long or
                    // double field; wrapper and float fields get the number converted first. A
                    // Double into an int field throws and fails the whole parse.
                    Method method = field.getDeclaringClass().getDeclaredMethod(methodName, field.getType());
                    method.invoke(t, toNumberOfType(object, field.getType()));
                } else if (object instanceof Long) {
                    Method method = field.getDeclaringClass().getDeclaredMethod(methodName, field.getType());
                    method.invoke(t, toNumberOfType(object, field.getType()));
                } else if (object instanceof Boolean) {
                    Method method = field.getDeclaringClass().getDeclaredMethod(methodName, field.getType());
                    // A Boolean fills a boolean or Boolean field, since invoke unboxes it.
                    method.invoke(t, object);
                } else if (object instanceof Double) {
                    Method method = field.getDeclaringClass().getDeclaredMethod(methodName, field.getType());
                    // E.g. 1.5 for a float field is set as 1.5f.
                    method.invoke(t, toNumberOfType(object, field.getType()));
                } else {
                    //暂未处理其它情况
                    Log.e("jsonparse", "parseFromJsonObject not parse the class : " + object.getClass());
                }
            }
        }

        return t;
    }


    /**
     * Searches the class, then each superclass up to but not including Object; returns null and
     * logs when no class declares the name.
     */
    private static <T> Field getField(Class<T> classOfT, String fieldName) {
        Field field = null;
        try {
            field = classOfT.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            // getSuperclass is null for interfaces and primitive types, which ends the search.
            if (classOfT.getSuperclass() != null && classOfT.getSuperclass() != Object.class) {
                return getField(classOfT.getSuperclass(), fieldName);
            }
            Log.e(TAG, "getField : " + classOfT.getName() + " , fieldName : " + fieldName);
            Log.e(TAG, "getField : " + e.getCause() + " ; " + e.getMessage());
        }
        return field;
    }

    private static <T> List parseListFromJsonArray(JSONArray jsonArray, Type type, Object superObject) throws JSONException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException {
        List list = new ArrayList<T>();
        for (int arrIndex = 0; arrIndex < jsonArray.length(); arrIndex++) {
            // Elements are filled in array order.
            Object oldObject = jsonArray.get(arrIndex);
            if (oldObject instanceof JSONObject) {
                JSONObject item = (JSONObject) oldObject;
                // The element type is cast to Class, so it must be a plain class here.
                Object itemObj = parseFromJsonObject(item, (Class) type, superObject);
                list.add(itemObj);
            } else if (oldObject instanceof JSONArray) {
                // For a nested array the element type is itself parameterized, e.g. List<Integer>
                // inside List<List<Integer>>, and its argument Integer is used for the inner list.
                Type type2 = getGenericTypeFromField(type);
                List listObj = parseListFromJsonArray((JSONArray) oldObject, type2, superObject);
                list.add(listObj);
            } else {
                // Scalars are added as org.json gives them, numbers converted to a Long, Double
                // or Float element type.
                list.add(toNumberOfType(oldObject, type));
            }
        }
        return list;
    }

    /**
     * org.json gives Integer, Long or Double; a Long, Double or Float field or list item needs
     * its own type.
     */
    private static Object toNumberOfType(Object value, Type type) {
        // E.g. Integer 5 for a long field gives 5L, and Integer 3 for a double field gives 3.0;
        // other pairs come back unchanged, so a Long for an int field reaches invoke as a Long.
        if (value instanceof Integer && (type == Long.class || type == long.class)) {
            return ((Integer) value).longValue();
        } else if (value instanceof Number && (type == Double.class || type == double.class)) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Number && (type == Float.class || type == float.class)) {
            return ((Number) value).floatValue();
        }
        return value;
    }

    private static Type getGenericTypeFromField(Type fieldType) {
        Type type = null;// 泛型类型
        if (ParameterizedType.class.isAssignableFrom(fieldType.getClass())) {
            ParameterizedType genericType = (ParameterizedType) fieldType;
            // The last type argument is kept, so List<Foo> gives Foo and Map<String, Foo> gives
            // Foo; a type that is not parameterized gives null.
            for (Type item : genericType.getActualTypeArguments()) {
                type = item;
            }
        }
        return type;
    }

    /**
     * 将 带有下划线的字段，转换成驼峰式命名，
     *
     * @param name
     * @return
     */
    private static String tranStringToCamelField(String name) {
        // Null or empty input gives "".
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        //并不支持，首字母下划线的情况
        String str = name;
        int index = str.indexOf("_");
        // Each pass removes one underscore and uppercases the next character, e.g. "user_name"
        // becomes "userName"; an underscore at index 0 stops the loop, so "_id" stays as it is,
        // and a trailing underscore, as in "name_", makes substring throw, which fails the parse.
        while (index > 0) {
            String str1 = str.substring(0, index);
            String str2 = str.substring(index + 1, index + 2).toUpperCase();
            String str3 = str.substring(index + 2);
            str = str1 + str2 + str3;
            index = str.indexOf("_");
        }

        return str;
    }

    private static String transFieldNameToSetMethodName(String fieldName) {
        // An empty field name makes substring throw; parseFromJsonObject builds this name before
        // checking that the field exists, so an empty JSON key fails the whole parse.
        String setMethodName = "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        return setMethodName;
    }

    private static String transFieldNameToGetMethodName(String fieldName) {
        // A boolean field "ok" maps to "getOk"; processObjectField also tries "isOk".
        String getMethodName = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        return getMethodName;
    }
}
