/*
 * Checks MServiceParameterParser.parseParam, which turns a reflected generic parameter type into a
 * ParamDefine tree. Basic types are leaves, and POJOs list their fields as children. Lists and
 * arrays raise arrayLevel and take their element's children, and maps get "$key$" and "$value$"
 * children. A type variable or a generic type such as Optional is refused with
 * IllegalArgumentException. Every case is a parameter of Signatures.all, picked by its position.
 */
package kd.bos.mservice.spi.define;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.mservice.spi.define.MServiceDefineMeta.ParamDefine;

import org.junit.jupiter.api.Test;

class MServiceParameterParserTest {

    /**
     * Fields of basic types only, so it is the deepest level of a Person tree.
     */
    static class Address {
        String city;
        int zip;
    }

    /**
     * A list of POJOs and a map field give the nested cases under a single parameter.
     */
    static class Person {
        String name;
        List<Address> addresses;
        Map<String, Integer> scores;
    }

    @SuppressWarnings("unused")
    static class Signatures {
        <T> void all(String text, int count, Person person, List<String> tags, List<List<Person>> groups,
                     Person[] people, Map<String, Person> byName, Map<String, Integer>[] maps, T variable,
                     Optional<String> optional, @SuppressWarnings("rawtypes") HashMap rawMap,
                     @SuppressWarnings("rawtypes") ArrayList rawList) {
        }
    }

    private static Type param(int index) {
        // The method is found by name, because getDeclaredMethods returns no fixed order.
        // getGenericParameterTypes keeps the type arguments that getParameterTypes would drop.
        Method all = Arrays.stream(Signatures.class.getDeclaredMethods()).filter(m -> m.getName().equals("all")).findFirst().get();
        return all.getGenericParameterTypes()[index];
    }

    private static List<String> childNames(ParamDefine param) {
        return param.getChildParamDefines().stream().map(ParamDefine::getName).collect(Collectors.toList());
    }

    @Test
    void basicTypesAreLeaves() {
        ParamDefine text = MServiceParameterParser.parseParam(param(0));
        // typeStr is the full class name, and simpleTypeStr is the short one.
        assertEquals("java.lang.String", text.getTypeStr());
        assertEquals("String", text.getSimpleTypeStr());
        assertTrue(text.getChildParamDefines().isEmpty());
        ParamDefine count = MServiceParameterParser.parseParam(param(1));
        // int counts as primitive, and its example value is an Integer.
        assertTrue(count.isPrimitive());
        assertTrue(count.getExample() instanceof Integer);
        ParamDefine tags = MServiceParameterParser.parseParam(param(3));
        // List<String> is multi-valued, yet its arrayLevel is 0. List<Address> below gets 1, so in
        // these cases a level is counted only for a list of POJOs.
        assertTrue(tags.isMulValue());
        assertEquals(0, tags.getArrayLevel());
        assertEquals("List<String>", tags.getSimpleTypeStr());
    }

    @Test
    void pojosAndCollectionsNest() {
        ParamDefine person = MServiceParameterParser.parseParam(param(2));
        assertEquals(Arrays.asList("name", "addresses", "scores"), childNames(person));
        ParamDefine addresses = person.getChildParamDefines().get(1);
        // The addresses field has arrayLevel 1 for its list. Its level is 1 as a child of Person,
        // and Address's fields under it are at level 2.
        assertEquals(1, addresses.getArrayLevel());
        assertEquals(1, addresses.getLevel());
        assertEquals(2, addresses.getChildParamDefines().get(0).getLevel());
        assertEquals(Arrays.asList("city", "zip"), childNames(addresses));
        ParamDefine scores = person.getChildParamDefines().get(2);
        assertTrue(scores.isMap());
        // Children of a map are named "$key$" and "$value$", not after fields.
        assertEquals(Arrays.asList("$key$", "$value$"), childNames(scores));

        ParamDefine groups = MServiceParameterParser.parseParam(param(4));
        // Two nested lists give arrayLevel 2. The typeStr keeps simple names, and the children are
        // Person's fields directly, with no node per list.
        assertEquals(2, groups.getArrayLevel());
        assertEquals("List<List<Person>>", groups.getTypeStr());
        assertEquals(Arrays.asList("name", "addresses", "scores"), childNames(groups));

        ParamDefine people = MServiceParameterParser.parseParam(param(5));
        assertEquals(1, people.getArrayLevel());
        // An array's typeStr is the element's simple name followed by "[]".
        assertEquals("Person[]", people.getTypeStr());
        ParamDefine rawList = MServiceParameterParser.parseParam(param(11));
        // A raw ArrayList has no element type, so it has no children and keeps its full class
        // name.
        assertTrue(rawList.getChildParamDefines().isEmpty());
        assertEquals("java.util.ArrayList", rawList.getTypeStr());
    }

    @Test
    void mapsDescribeKeyAndValue() {
        ParamDefine byName = MServiceParameterParser.parseParam(param(6));
        assertTrue(byName.isMap());
        // The "$value$" child of Map<String, Person> carries Person's fields.
        ParamDefine value = byName.getChildParamDefines().get(1);
        assertEquals("$value$", value.getName());
        assertEquals(Arrays.asList("name", "addresses", "scores"), childNames(value));
        ParamDefine maps = MServiceParameterParser.parseParam(param(7));
        assertTrue(maps.isMap());
        // An array of maps is still a map, and it adds one array level.
        assertEquals(1, maps.getArrayLevel());
        assertFalse(maps.getChildParamDefines().isEmpty());
        ParamDefine rawMap = MServiceParameterParser.parseParam(param(10));
        assertTrue(rawMap.isMap());
        // A raw HashMap still gets both key and value children.
        assertEquals(Arrays.asList("$key$", "$value$"), childNames(rawMap));
    }

    @Test
    void typeVariablesAndOtherGenericsAreRefused() {
        // The type variable T is refused.
        assertThrows(IllegalArgumentException.class, () -> MServiceParameterParser.parseParam(param(8)));
        // Optional<String> is a generic type that is neither a collection nor a map, so it is
        // refused too.
        assertThrows(IllegalArgumentException.class, () -> MServiceParameterParser.parseParam(param(9)));
    }
}
