/**
 * Places this package's JAXB-bound types in one namespace with qualified elements.
 */
@XmlSchema(namespace = "http://se.brarafen.utils.brarafen.se/", elementFormDefault = XmlNsForm.QUALIFIED)
package se.brarafen.utils.ws;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
