// Stand-in for ksoap2-android's SoapObject: an element with its namespace, name and ordered properties.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    /**
     * Properties are kept only as names and values, without the type information that ksoap2's
     * PropertyInfo carries.
     */
    final List<String> names = new ArrayList<>();
    final List<Object> values = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public String getPropertyAsString(int index) {
        return String.valueOf(values.get(index));
    }
}
