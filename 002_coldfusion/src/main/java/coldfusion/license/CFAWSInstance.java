package coldfusion.license;

import coldfusion.license.UsageAnalytics.utils.CloudUtils;

import coldfusion.log.CFLogs;
import coldfusion.runtime.JSONUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class CFAWSInstance {
    /* IMDS server IP address */
    public static final String ImdsServer = "http://" + CloudUtils.metadataHost();

    /* To query the instance metadata service */
    public static final String InstanceEndpoint = ImdsServer + "/metadata/instance";

    private static final String PRIVATE_IP_VAR = "privateIp";
    private static final String INSTANCE_TYPE = ImdsServer + "/latest/meta-data/instance-type";
    private static final String LOCAL_IPV4 = ImdsServer + "/latest/meta-data/local-ipv4";
    private static final String METADATA_TOKEN_URL = ImdsServer + "/latest/api/token";
    private static final String INSTANCE_IDENTITY_DOCUMENT = ImdsServer + "/latest/dynamic/instance-identity/document";
    private static final String INSTANCE_IDENTITY_SIGNATURE = ImdsServer + "/latest/dynamic/instance-identity/signature";
    private static final String cert = "coldfusion/license/iid-public.pem";
    private static final String cert_GovCloud = "coldfusion/license/iid-public-gov.pem";
    private static final String AWS_EC2_METADATA_TOKEN = "X-aws-ec2-metadata-token";
    private static final String AWS_EC2_METADATA_TOKEN_TTL = "X-aws-ec2-metadata-token-ttl-seconds";
    public static final String GCP_FLAG = System.getProperty("coldfusion.gcp.compute", "false");
    private static final String GCP_METADATA_URL = "http://" + System.getProperty("coldfusion.cloud.gcpMetadataHost", "metadata.google.internal");

    /**
     * Validate if the code is running in a supported cloud instance.
     * 1. Test for GCP infra if the GCP flag is set, if not then
     * 2. Test for Azure virtual infra, if not then
     * 3. Validate the AWS instance identity document against the public keys
     *    and check the AWS instance type
     * 
     * @return true - if instance is GCP, Azure or AWS else false
     */
    public static boolean isValid() {
        boolean isValid = false;
        
        // Perform GCP Infra check if GCP infra flag is true
        if(Boolean.parseBoolean(GCP_FLAG)) {
            String gpcMetadataResponse = queryGCPInfraURL(GCP_METADATA_URL);
            if (gpcMetadataResponse != null && gpcMetadataResponse.length() > 0) {
                isValid = true;
                return true;
            }
        }
        // Perform Azure infra check
        String instanceMetaData = QueryInstanceEndpoint();
        if(instanceMetaData != null && instanceMetaData.length()>0) {
            isValid = true;
        }
        if(isValid) {
        	return true;
        }
        
        boolean isValidDns = false;
        try {
            byte[] iid = retrieveIId();
            //file has option gov cloud pub key as well
            PublicKey pubKey = getPubKey(cert);
            PublicKey pubKeyGovCloud = getPubKey(cert_GovCloud);
            byte[] signature = retrieveSignature();
            if (validateSignature(iid, signature, pubKey) || validateSignature(iid, signature, pubKeyGovCloud)) {
                String ipFromMeta = retrieveValue(LOCAL_IPV4);
                if(ipFromMeta != null && !"".equals(ipFromMeta)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> iidMap = (Map<String, Object>)JSONUtils.deserializeJSON(new String(iid),false);
                    String ipFromIID = (String)iidMap.get(PRIVATE_IP_VAR);
                    if(ipFromMeta.equalsIgnoreCase(ipFromIID)) {
                        InetAddress localhost = InetAddress.getLocalHost();
                        InetAddress[] allIps = InetAddress.getAllByName(localhost.getCanonicalHostName());
                        for (int i = 0; i < allIps.length; i++) {
                            if(ipFromMeta.equalsIgnoreCase(allIps[i].getHostAddress())) {
                                isValidDns = true;
                            }
                        }
                    }
                }
                String instanceType = retrieveValue(INSTANCE_TYPE);
                if(instanceType != null && instanceType.trim().length() > 0) {
                    isValid = true;
                } else {
                    isValid = false;
                }
            }
            
        } catch(Exception e) {
            CFLogs.SERVER_LOG.info(e.getMessage());
        }
        return isValid;
    }

    /**
     * Get dynamic meta data of instance
     * 
     * @param key
     *            metadata URL of the value to read
     * @return first line of the value
     * @throws Exception
     */
    private static String retrieveValue(String key) throws Exception {
        String token = getMetadataToken();
        URL url = new URL(key);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty(AWS_EC2_METADATA_TOKEN, token);

        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            return in.readLine();
        }
    }

    /**
     * Retrieve X-aws-ec2-metadata-token from the metadata service
     * 
     * @return the token
     * @throws Exception
     */
    private static String getMetadataToken() throws Exception {
        URL url = new URL(METADATA_TOKEN_URL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("PUT");
        connection.setRequestProperty(AWS_EC2_METADATA_TOKEN_TTL, "21600");
        connection.setDoOutput(true);
        try (
            final InputStream is = connection.getInputStream()
        ) {
            return new String(is.readAllBytes()) ;
        }
    }

    /**
     * Read Certificate file data to verify signature
     * 
     * @param certificatePath
     *            .pem file path(file type= .pem) to read AWS EC2 public key
     * @return the file content
     * @throws Exception
     */
    private static byte[] readCertFile(String certificatePath) throws Exception {
        byte[] fileContent = null;
        InputStream is = null;
        try {
            URL resource = Thread.currentThread().getContextClassLoader().getResource(certificatePath);
            fileContent = new byte[resource.openConnection().getContentLength()];
            is = resource.openStream();
            is.read(fileContent);
            is.close();
        } finally {
            if (is != null)
                is.close();
        }

        return fileContent;
    }

    /**
     * Get the public key from an X.509 certificate resource
     * 
     * @param certificatePath
     *            path of the certificate resource
     * @return public key
     * @throws Exception
     */
    private static PublicKey getPubKey(String certificatePath) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream bais = new ByteArrayInputStream(readCertFile(certificatePath));
        X509Certificate xcert = (X509Certificate) cf.generateCertificate(bais);
        return xcert.getPublicKey();
    }

    /**
     * Retrieve instance identity document from 169.254.169.254 (A JSON
     * document)
     * 
     * @return Data of IID
     * @throws Exception
     */
    private static byte[] retrieveIId() throws Exception {
        byte[] bytes = null;
        InputStream is = null;
        try {
            String token = getMetadataToken();
            
            final URL iidUrl = new URL(INSTANCE_IDENTITY_DOCUMENT);
            HttpURLConnection iidCon = (HttpURLConnection) iidUrl.openConnection();
            iidCon.setRequestMethod("GET");
            iidCon.setRequestProperty(AWS_EC2_METADATA_TOKEN, token);
            is = iidCon.getInputStream();

            bytes = is.readAllBytes();
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return bytes;
    }

    /**
     * Retrieve Signature from 169.254.169.254 (A Base64 encoded signature
     * of the Instance Identity Document)
     * 
     * @return Data of Signature
     * @throws Exception
     */
    private static byte[] retrieveSignature() throws Exception {
        byte[] bytes = null;
        InputStream is = null;
        try {
            String token = getMetadataToken();
            
            final URL iidUrl = new URL(INSTANCE_IDENTITY_SIGNATURE);
            HttpURLConnection iidCon = (HttpURLConnection) iidUrl.openConnection();
            iidCon.setRequestMethod("GET");
            iidCon.setRequestProperty(AWS_EC2_METADATA_TOKEN, token);
            is = iidCon.getInputStream();
            
            bytes = is.readAllBytes();
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return bytes;
    }

    /**
     * Verify data with AWS EC2 Signature/SHA256withRSA
     * 
     * @param message
     *            : Data of instance Identity document
     * @param signature
     *            : Base64 data of Instance Identity Signature
     * @param key
     *            : AWS EC2 PublicKey
     * @return True if valid signature
     * @throws Exception
     */
    private static boolean validateSignature(byte[] message, byte[] signature, PublicKey key) throws Exception {
        byte[] sigBytes = Base64.decodeBase64(signature);
        Signature dsaSig = Signature.getInstance("SHA256withRSA");
        dsaSig.initVerify(key);
        dsaSig.update(message);

        return dsaSig.verify(sigBytes);
    }
    
    private static String QueryInstanceEndpoint()
    {
        return queryAmd(InstanceEndpoint, "2020-06-01");
    }
    
    /**
     * @param path - Endpoint path we need to fetch data from
     * @param apiVersion - fixed for the given instance
     * @return the response, or an empty string on error
     */
    private static String queryAmd(String path, String apiVersion)
    {
        return QueryImds(path, apiVersion, "");
    }
    
    /**
     * @param path - path we need to fetch data from
     * @param apiVersion - fixed for the given instance
     * @param otherParams - Other query parameters to execute on
     * @return the response, or an empty string on error
     */
    private static String QueryImds(String path, String apiVersion, String otherParams)
    {
        String imdsUrl = path + "?api-version=" + apiVersion;
        if (otherParams != null && !otherParams.isEmpty())
        {
            imdsUrl += "&" + otherParams;
        }
        try {
        URL url = new URL(imdsUrl);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Metadata", "True");
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();
	    while ((inputLine = in .readLine()) != null) {
            response.append(inputLine);
        }
        in .close();
        return response.toString();
        } catch(Exception ex) {
            return "";
        }

    }
    
    /**
     * @param endpoint
     *            - Endpoint of the metadata service/API for given cloud infra
     * @return the first line of the response, or an empty string on error
     */
    private static String queryGCPInfraURL(String endpoint) {
        try {
            URL url = new URL(endpoint);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer response = new StringBuffer();
            String inputLine = in.readLine();
            if (inputLine != null) {
                response.append(inputLine);
            }
            in.close();
            return response.toString();
        } catch (Exception ex) {
            return "";
        }
    }

}
