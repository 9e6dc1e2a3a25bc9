package se.brarafen.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Named value with a status; the no-argument constructor and field annotations are there for JAXB
 * binding.
 */
public class Parameter implements Serializable {

    @XmlElement(required = true)
    private String name;
    @XmlElement(required = true)
    private String value;
    @XmlElement(required = true)
    private ParameterStatus status;

    public Parameter(){}
    
    public Parameter(String name, String value, ParameterStatus status) {
        super();
        this.name=name;
        this.value=value;
        this.status=status;
    }
    /**
     * Creates a list with a Parameter instances to represent information 
     * about the values for serviceIndex and rowNo.  The created object 
     * will have status set to "INFO".
     * <br />
     * If any of the values are 'null' their values in the resulting list 
     * will have values that are Parameter.value set to null.
     * 
     * @param serviceIndex The service index.
     * @param rowNo The row number.
     * @return List<Parameter>.
     */
    public static List<Parameter> createForServiceIndexAndRowNo(Integer serviceIndex, 
                                                                Integer rowNo) 
    {
        // Order is fixed: serviceIndex first, then rowNo; a null Integer gives a null value rather
        // than the string "null".
        List<Parameter> params = new ArrayList<Parameter>();
        
        Parameter param1;
        if (serviceIndex==null) {
            param1 = new Parameter("serviceIndex", null, ParameterStatus.INFO);
        }
        else {
            param1 = new Parameter("serviceIndex", serviceIndex.toString(), ParameterStatus.INFO);
        }
        Parameter param2;
        if (rowNo==null) {
            param2 = new Parameter("rowNo", null, ParameterStatus.INFO);
        }
        else {
            param2 = new Parameter("rowNo", rowNo.toString(), ParameterStatus.INFO);
        }
        params.add(param1);
        params.add(param2);
        return params;
    }
    /**
     * Creates a list with a Parameter instances to represent information 
     * about the values for bookingNo, serviceIndex and rowNo.  The created 
     * object will have status set to "INFO".
     * <br />
     * If any of the values are 'null' their values in the resulting list 
     * will have values that are Parameter.value set to null.
     * 
     * @param bookingNo The booking number.
     * @param serviceIndex The service index.
     * @param rowNo The row number.
     * @return List<Parameter>.
     */
    public static List<Parameter> createForServiceIndexAndRowNo(String bookingNo,
                                                                Integer serviceIndex, 
                                                                Integer rowNo) 
    {
        // Order is fixed: bookingNo, serviceIndex, rowNo; bookingNo is stored as given, even when
        // null.
        List<Parameter> params = new ArrayList<Parameter>();
        
        Parameter param1;
        param1 = new Parameter("bookingNo", bookingNo, ParameterStatus.INFO);
        Parameter param2;
        if (serviceIndex==null) {
            param2 = new Parameter("serviceIndex", null, ParameterStatus.INFO);
        }
        else {
            param2 = new Parameter("serviceIndex", serviceIndex.toString(), ParameterStatus.INFO);
        }
        Parameter param3;
        if (rowNo==null) {
            param3 = new Parameter("rowNo", null, ParameterStatus.INFO);
        }
        else {
            param3 = new Parameter("rowNo", rowNo.toString(), ParameterStatus.INFO);
        }
        params.add(param1);
        params.add(param2);
        params.add(param3);
        return params;
    }
    
    public String getName() {
        return name;
    }
    public String getValue() {
        return value;
    }
    public ParameterStatus getStatus() {
        return status;
    }
}
