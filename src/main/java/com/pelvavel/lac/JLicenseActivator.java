package com.pelvavel.lac;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * SOAP client of the online activation service, whose address is the system property lac.address
 */
public class JLicenseActivator {

    public static final String ADDRESS_PROPERTY = "lac.address";
    private static final String NAMESPACE = "urn:LicenseActivation";

    /**
     * Asks the activation service for the license of the key on the given hostids.
     * @return the answer; result_code 0 and an empty result_string when the service can not be reached
     */
    public Soap_Response_License ActivateLicense(String activationKey, String hostids) {
        try {
            QName responseType = new QName(NAMESPACE, "Soap_Response_License");
            Call call = (Call) new Service().createCall();
            call.setTargetEndpointAddress(new URL(System.getProperty(ADDRESS_PROPERTY)));
            call.setOperationName(new QName(NAMESPACE, "ActivateLicense"));
            call.registerTypeMapping(Soap_Response_License.class, responseType,
                    BeanSerializerFactory.class, BeanDeserializerFactory.class);
            call.addParameter("activationKey", XMLType.XSD_STRING, ParameterMode.IN);
            call.addParameter("hostids", XMLType.XSD_STRING, ParameterMode.IN);
            call.setReturnType(responseType, Soap_Response_License.class);
            return (Soap_Response_License) call.invoke(new Object[]{activationKey, hostids});
        } catch (Exception ex) {
            Logger.getLogger(JLicenseActivator.class.getName()).log(Level.WARNING, null, ex);
            return new Soap_Response_License();
        }
    }
}
