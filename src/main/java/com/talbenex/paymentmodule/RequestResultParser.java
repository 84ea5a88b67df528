/*
 * Reads the XML answer to a generate request and forwards a result code, plus the extracted page
 * URI, to another listener. Only the first Request element is read. A URI child means the request
 * was answered, and the valid attribute decides between Succeeded and CannotGenerateRequest.
 * Without a URI, any Reco and ResponseText values are saved in TransactionManager's shared
 * response map for the result page, and the outcome is CannotParseTheResponse. The incoming result
 * code is not consulted.
 */
package com.talbenex.paymentmodule;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class RequestResultParser implements PxPay.GenerateRequestResultListener {

    private PxPay.GenerateRequestResultListener listener;

    public RequestResultParser(PxPay.GenerateRequestResultListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onResult(TransactionResult result, String response) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                //  Refuse DOCTYPE declarations so no external entities get resolved.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                //  Parser does not know this feature; parse as before.
            }

            // If no Request element exists, item(0) is null and the next call throws, which ends
            // in the catch below.
            Element request = (Element) factory
                    .newDocumentBuilder()
                    .parse(new ByteArrayInputStream(response.getBytes("UTF-8")))
                    .getElementsByTagName("Request")
                    .item(0);

            //  An URI value means it was ok.
            NodeList uri = request.getElementsByTagName("URI");

            if (uri != null && uri.getLength() > 0) {
                String extractedResponse = PxPayClient.getElementText((Element) uri.item(0));
                // Only an explicit 0 fails. A missing valid attribute reads as an empty string, so
                // a URI without a valid attribute counts as Succeeded.
                if (!request.getAttribute("valid").equals("0")) {
                    this.listener.onResult(TransactionResult.Succeeded,
                            extractedResponse);
                } else {
                    this.listener.onResult(TransactionResult.CannotGenerateRequest,
                            extractedResponse);
                }
            } else {

                NodeList reco = request.getElementsByTagName("Reco");

                if (reco != null && reco.getLength() > 0) {
                    TransactionManager manager = TransactionManager.getInstance();
                    // Stored under ReCo, the key the rest of the module uses, not under the
                    // element name Reco.
                    manager.getResponseMap().put("ReCo",
                            PxPayClient.getElementText((Element) reco.item(0)));
                }

                NodeList responseText = request.getElementsByTagName("ResponseText");

                if (responseText != null && responseText.getLength() > 0) {
                    TransactionManager manager = TransactionManager.getInstance();
                    manager.getResponseMap()
                            .put("ResponseText", PxPayClient.getElementText((Element) responseText.item(0)));
                }

                // Reported with an empty response; the details are only in the response map.
                this.listener.onResult(TransactionResult.CannotParseTheResponse, "");
            }

        } catch (Exception e) {
            // Any failure, including a null response or malformed XML, is reported with the
            // exception message as the response.
            this.listener.onResult(TransactionResult.CannotParseTheResponse, e.getMessage());
        }
    }
}
