// Stand-in for the host platform: a filter column of a list with its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {

    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object[] values) {
        this.defaultValues = new ArrayList<>(Arrays.asList(values));
    }

    public void setDefaultValues(List<Object> values) {
        this.defaultValues = values;
    }
}
