/*
 * Turns an XML response string into a DOM tree and copies the text of selected elements under the
 * first Response element into string fields, which are read through getters. Each lookup takes the
 * first element with the given tag at any depth below Response and keeps only its leading
 * character data. Parser, I/O and configuration errors propagate out of the constructor.
 */
package com.talbenex.paymentmodule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class ResponseParser {
    /**
     * Each field is null only until the constructor assigns it from getElementText.
     */
    private String amountSettlement = null;
    private String authCode = null;
    private String cardHolderName = null;
    private String cardName = null;
    private String cardNumber = null;
    private String currencySettlement = null;
    private String dpsBillingId = null;
    private String dpsTxnRef = null;
    private String merchantReference = null;
    private String responseText = null;
    private String success = null;
    private String txnType = null;
    private String cardNumber2 = null;

    /**
     * Returns the first child's data only when that child is character data (text, CDATA or
     * comment). "<AuthCode>1234</AuthCode>" gives "1234", "<AuthCode/>" gives "", and
     * "<A><b/>x</A>" gives "" because its first child is an element.
     */
    private static String getElementText(Element e) {
        Node n = e.getFirstChild();
        if (n instanceof CharacterData) {
            CharacterData cd = (CharacterData)n;
            return cd.getData();
        }

        return "";
    }

    public ResponseParser(String resultString) throws IOException, ParserConfigurationException, SAXException
    {
        // The string is handed to the parser as UTF-8 bytes, which is what an XML parser assumes
        // when no encoding is declared.
        InputStream stream = new ByteArrayInputStream(resultString.getBytes("UTF-8"));

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations where the parser supports this setting
        try
        {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException e)
        {
            // setting not supported by this parser
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(stream);
        // Takes the first Response element in document order.
        NodeList responseNodeCollection = doc.getElementsByTagName("Response");
        Element response = (Element)responseNodeCollection.item(0);
        response.getAttribute("valid");

        // getElementsByTagName matches whole tag names at any depth, so the CardNumber search
        // below never returns a CardNumber2 element.
        NodeList nodeCollection = response.getElementsByTagName("AmountSettlement");
        Element itemElement = (Element)nodeCollection.item(0);
        this.amountSettlement = getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("AuthCode");
        itemElement = (Element)nodeCollection.item(0);
        this.authCode = getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("BillingId");
        itemElement = (Element)nodeCollection.item(0);
        getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("CardHolderName");
        itemElement = (Element)nodeCollection.item(0);
        this.cardHolderName = getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("CardName");
        itemElement = (Element)nodeCollection.item(0);
        this.cardName = getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("CardNumber");
        itemElement = (Element)nodeCollection.item(0);
        this.cardNumber = getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("CardNumber2");
        itemElement = (Element)nodeCollection.item(0);
        this.cardNumber2 = getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("ClientInfo");
        itemElement = (Element)nodeCollection.item(0);
        getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("CurrencyInput");
        itemElement = (Element)nodeCollection.item(0);
        getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("CurrencySettlement");
        itemElement = (Element)nodeCollection.item(0);
        this.currencySettlement = getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("DateExpiry");
        itemElement = (Element)nodeCollection.item(0);
        getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("DpsBillingId");
        itemElement = (Element)nodeCollection.item(0);
        this.dpsBillingId = getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("DpsTxnRef");
        itemElement = (Element)nodeCollection.item(0);
        this.dpsTxnRef = getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("EmailAddress");
        itemElement = (Element)nodeCollection.item(0);
        getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("MerchantReference");
        itemElement = (Element)nodeCollection.item(0);
        this.merchantReference = getElementText(itemElement);
 
        nodeCollection = response.getElementsByTagName("ResponseText");
        itemElement = (Element)nodeCollection.item(0);
        this.responseText = getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("Success");
        itemElement = (Element)nodeCollection.item(0);
        this.success = getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("TxnData1");
        itemElement = (Element)nodeCollection.item(0);
        getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("TxnData2");
        itemElement = (Element)nodeCollection.item(0);
        getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("TxnData3");
        itemElement = (Element)nodeCollection.item(0);
        getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("TxnId");
        itemElement = (Element)nodeCollection.item(0);
        getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("TxnMac");
        itemElement = (Element)nodeCollection.item(0);
        getElementText(itemElement);

        nodeCollection = response.getElementsByTagName("TxnType");
        itemElement = (Element)nodeCollection.item(0);
        this.txnType = getElementText(itemElement);
    }

    /**
     * The settlement amount as raw element text, not parsed as a number.
     */
    public String getAmountSettlement()
    {
        return this.amountSettlement;
    }

    public String getAuthCode()
    {
        return this.authCode;
    }

    public String getCardName()
    {
        return this.cardName;
    }

    public String getCardNumber()
    {
        return this.cardNumber;
    }

    public String getDpsTxnRef()
    {
        return this.dpsTxnRef;
    }

    /**
     * Returned exactly as received; no conversion to a boolean happens here.
     */
    public String getSuccess()
    {
        return this.success;
    }

    public String getResponseText()
    {
        return this.responseText;
    }

    public String getDpsBillingId()
    {
        return this.dpsBillingId;
    }

    public String getCardHolderName()
    {
        return this.cardHolderName;
    }

    public String getCurrencySettlement()
    {
        return this.currencySettlement;
    }

    public String getTxnType()
    {
        return this.txnType;
    }

    public String getMerchantReference()
    {
        return this.merchantReference;
    }

    public String getCardNumber2()
    {
        return this.cardNumber2;
    }
}
