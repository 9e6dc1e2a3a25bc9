/*
 * A serializable JAXB response that carries a database connection URL and user name. The
 * annotations bind the private fields directly rather than the accessors.
 */
package se.brarafen.utils.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * FIELD access makes JAXB read and write the two fields themselves, so the getters and setters
 * play no part in marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DBConnectionInfoResponse implements Serializable {

    private static final long serialVersionUID = -4501855197587157512L;

    /**
     * required = true marks the element as mandatory in a generated schema; nothing in this class
     * rejects a null value.
     */
    @XmlElement(required = true)
    private String connectionUrl;

    @XmlElement(required = true)
    private String userName;

    /**
     * The no-argument constructor lets JAXB and deserializers create an empty instance before
     * filling its fields.
     */
    public DBConnectionInfoResponse() {
        super();
    }

    public DBConnectionInfoResponse(String connUrl, String user) {
        connectionUrl = connUrl;
        userName = user;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public void setConnectionUrl(String connUrl) {
        this.connectionUrl = connUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String name) {
        this.userName = name;
    }

}
