package coldfusion.tagext.security.passkey;

import coldfusion.runtime.Struct;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.Map;

/**
 * Passkey state model.
 * <p>
 * This class represents the state of a passkey registration or authentication
 * flow, identified by its CSRF token, with the state type tracking the current
 * phase of the flow.
 *
 * <h2>Thread Safety</h2>
 * Binding and state transition methods are synchronized on the instance.
 *
 * @see PasskeyStateType
 */
public class PasskeyState implements Serializable {
    
    private static final long serialVersionUID = 1L;
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    
    @JsonProperty("csrfToken")
    private final String csrfToken;
    
    private PasskeyStateType state;
    
    @JsonProperty("lastUpdated")
    private long lastUpdated;
    
    @JsonProperty("createdAt")
    private final long createdAt;
    
    /**
     * Flow-specific data (options for registration/authentication).
     */
    @JsonProperty("data")
    private Struct data;
    
    /**
     * Challenge value for validation.
     */
    @JsonProperty("challenge")
    private String challenge;
    
    /**
     * Username associated with this flow.
     * Populated by bindUsername() or completeAuthentication().
     */
    @JsonProperty("username")
    private String username;
    
    /**
     * Credential ID used in the flow.
     */
    @JsonProperty("credentialId")
    private String credentialId;

    /**
     * Username hint for username-first authentication flows.
     */
    @JsonProperty("usernameHint")
    private String usernameHint;
    
    /**
     * Create a new state in INITIATED for the given CSRF token.
     */
    public PasskeyState(String csrfToken) {
        this.csrfToken = csrfToken;
        this.state = PasskeyStateType.INITIATED;
        this.createdAt = System.currentTimeMillis();
        this.lastUpdated = this.createdAt;
        this.data = new Struct();
    }

    /**
     * Bind username (write-once). Returns true if bound, false if already set.
     *
     * @param username Username to bind
     * @return true if username was bound, false if already set or not in INITIATED state
     */
    public synchronized boolean bindUsername(String username) {
        if (this.state == PasskeyStateType.INITIATED && this.username == null) {
            this.username = username;
            this.lastUpdated = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Bind username hint (write-once). Returns true if bound, false if already set.
     *
     * @param usernameHint Username hint to bind
     * @return true if hint was bound, false if already set or not in INITIATED state
     */
    public synchronized boolean bindUsernameHint(String usernameHint) {
        if (this.state == PasskeyStateType.INITIATED && this.usernameHint == null) {
            this.usernameHint = usernameHint;
            this.lastUpdated = System.currentTimeMillis();
            return true;
        }
        return false;
    }
    
    /**
     * Full constructor for creating state from storage.
     */
    public PasskeyState(String csrfToken, PasskeyStateType state, long createdAt, long lastUpdated,
                        Struct data, String challenge, String username, String credentialId) {
        this.csrfToken = csrfToken;
        this.state = state;
        this.createdAt = createdAt;
        this.lastUpdated = lastUpdated;
        this.data = data != null ? data : new Struct();
        this.challenge = challenge;
        this.username = username;
        this.credentialId = credentialId;
    }
    
    /**
     * Full constructor including username hint.
     */
    public PasskeyState(String csrfToken, PasskeyStateType state, long createdAt, long lastUpdated,
                        Struct data, String challenge, String username, String credentialId,
                        String usernameHint) {
        this(csrfToken, state, createdAt, lastUpdated, data, challenge, username, credentialId);
        this.usernameHint = usernameHint;
    }
    
    // ========== State Transition Methods ==========
    
    /**
     * Transition to a new state.
     *
     * @param newState Target state
     * @return true if transition successful, false if invalid transition
     */
    public synchronized boolean transitionTo(PasskeyStateType newState) {
        if (this.state.canTransitionTo(newState)) {
            this.state = newState;
            this.lastUpdated = System.currentTimeMillis();
            return true;
        }
        return false;
    }
    
    /**
     * Start a registration flow.
     *
     * @param options Passkey registration options
     * @param challenge Generated challenge
     * @return true if registration started successfully
     */
    public synchronized boolean startRegistration(Struct options, String challenge) {
        if (transitionTo(PasskeyStateType.REGISTRATION_PENDING)) {
            this.data = options;
            this.challenge = challenge;
            return true;
        }
        return false;
    }
    
    /**
     * Complete a registration flow.
     *
     * @param credentialId Registered credential ID
     * @param result Registration result data
     * @return true if registration completed successfully
     */
    public synchronized boolean completeRegistration(String credentialId, Struct result) {
        if (transitionTo(PasskeyStateType.REGISTRATION_COMPLETE)) {
            this.credentialId = credentialId;
            this.data = result;
            return true;
        }
        return false;
    }
    
    /**
     * Start an authentication flow.
     *
     * @param options Passkey authentication options
     * @param challenge Generated challenge
     * @return true if authentication started successfully
     */
    public synchronized boolean startAuthentication(Struct options, String challenge) {
        if (transitionTo(PasskeyStateType.AUTHENTICATION_PENDING)) {
            this.data = options;
            this.challenge = challenge;
            return true;
        }
        return false;
    }
    
    /**
     * Complete an authentication flow.
     *
     * @param username Obtained username from passkey
     * @param credentialId Used credential ID
     * @param result Authentication result data
     * @return true if authentication completed successfully
     */
    public synchronized boolean completeAuthentication(String username, String credentialId, Struct result) {
        if (transitionTo(PasskeyStateType.AUTHENTICATION_COMPLETE)) {
            this.username = username;
            this.credentialId = credentialId;
            this.data = result;
            return true;
        }
        return false;
    }
    
    // ========== Validation Methods ==========
    
    /**
     * Validate that the CSRF token matches.
     *
     * @param token CSRF token to validate
     * @return true if token matches
     */
    public boolean validateCsrfToken(String token) {
        return this.csrfToken != null && this.csrfToken.equals(token);
    }
    
    /**
     * Validate that the challenge matches.
     *
     * @param challengeToCheck Challenge to check
     * @return true if challenge matches
     */
    public boolean validateChallenge(String challengeToCheck) {
        return this.challenge != null && this.challenge.equals(challengeToCheck);
    }
    
    /**
     * Check if state has expired based on the given timeout.
     *
     * @param timeoutSeconds Timeout in seconds
     * @return true if state is older than timeout
     */
    public boolean isExpired(long timeoutSeconds) {
        long ageSeconds = (System.currentTimeMillis() - this.createdAt) / 1000L;
        return ageSeconds > timeoutSeconds;
    }
    
    /**
     * Get the age of this state in seconds.
     *
     * @return Age in seconds since creation
     */
    @JsonIgnore
    public long getAgeSeconds() {
        return (System.currentTimeMillis() - this.createdAt) / 1000L;
    }
    
    /**
     * Check if this flow has completed.
     *
     * @return true if registration or authentication is complete
     */
    public boolean isComplete() {
        return this.state == PasskeyStateType.REGISTRATION_COMPLETE ||
               this.state == PasskeyStateType.AUTHENTICATION_COMPLETE;
    }
    
    // ========== Getters ==========
    
    /**
     * Get the CSRF token that serves as the unique identifier for this state.
     * 
     * @return CSRF token
     */
    public String getCsrfToken() {
        return csrfToken;
    }
    
    /**
     * Get the current state type.
     * 
     * @return Current state
     */
    @JsonIgnore
    public PasskeyStateType getState() {
        return state;
    }
    
    /**
     * Get the last updated timestamp.
     * 
     * @return Timestamp in milliseconds
     */
    public long getLastUpdated() {
        return lastUpdated;
    }
    
    /**
     * Get the creation timestamp.
     * 
     * @return Creation timestamp in milliseconds
     */
    public long getCreatedAt() {
        return createdAt;
    }
    
    /**
     * Get the flow-specific data.
     * 
     * @return Data struct
     */
    public Struct getData() {
        return data;
    }
    
    /**
     * Get the challenge value.
     * 
     * @return Challenge
     */
    public String getChallenge() {
        return challenge;
    }
    
    /**
     * Get the associated username.
     * 
     * @return Username or null
     */
    public String getUsername() {
        return username;
    }
    
    /**
     * Get the credential ID.
     * 
     * @return Credential ID or null
     */
    public String getCredentialId() {
        return credentialId;
    }

    /**
     * Get the username hint.
     *
     * @return Username hint or null if not captured
     */
    public String getUsernameHint() {
        return usernameHint;
    }
    
    
    // =========================================================================
    // SERIALIZATION
    // =========================================================================
    
    /**
     * Serialize this state to JSON.
     * 
     * @return JSON representation of this state
     * @throws PasskeyException if serialization fails
     */
    public String toJson() {
        try {
            return OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            PasskeyLogger.error("Passkey.SerializationError", e);
            throw new PasskeyException(
                PasskeyLogger.getMessage("Passkey.SerializationError"), e);
        }
    }

    /**
     * Deserialize state from JSON.
     *
     * @param json JSON string
     * @return PasskeyState instance, or null if json is null/empty or parsing fails
     */
    public static PasskeyState fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        
        try {
            JsonNode node = OBJECT_MAPPER.readTree(json);
            
            String csrfToken = getJsonString(node, "csrfToken");
            String stateStr = getJsonString(node, "state");
            long createdAt = getJsonLong(node, "createdAt");
            long lastUpdated = getJsonLong(node, "lastUpdated");
            String challenge = getJsonString(node, "challenge");
            String username = getJsonString(node, "username");
            String credentialId = getJsonString(node, "credentialId");
            String usernameHint = getJsonString(node, "usernameHint");
            
            PasskeyStateType state = PasskeyStateType.fromString(stateStr);
            if (state == null) {
                // Default to INITIATED if state string is invalid
                state = PasskeyStateType.INITIATED;
            }
            
            Struct data = getJsonStruct(node, "data");
            
            return new PasskeyState(csrfToken, state, createdAt, lastUpdated, data, 
                                    challenge, username, credentialId, usernameHint);
                                    
        } catch (JsonProcessingException e) {
            PasskeyLogger.error("Passkey.DeserializationError", e);
            return null;
        }
    }
    
    private static String getJsonString(JsonNode node, String fieldName) {
        JsonNode fieldNode = node.get(fieldName);
        if (fieldNode != null && !fieldNode.isNull()) {
            return fieldNode.asText();
        }
        return null;
    }
    
    private static long getJsonLong(JsonNode node, String fieldName) {
        JsonNode fieldNode = node.get(fieldName);
        if (fieldNode != null && !fieldNode.isNull()) {
            return fieldNode.asLong(0L);
        }
        return 0L;
    }
    
    @SuppressWarnings("unchecked")
    private static Struct getJsonStruct(JsonNode node, String fieldName) {
        JsonNode fieldNode = node.get(fieldName);
        if (fieldNode != null && fieldNode.isObject()) {
            try {
                Map<String, Object> map = OBJECT_MAPPER.convertValue(fieldNode, Map.class);
                Struct data = new Struct();
                if (map != null && !map.isEmpty()) {
                    for (Map.Entry<?, ?> e : map.entrySet()) {
                        Object k = e.getKey();
                        if (k == null) {
                            continue;
                        }
                        String keyStr = k.toString();
                        if (keyStr == null) {
                            continue;
                        }
                        data.put(keyStr, e.getValue());
                    }
                }
                return data;
            } catch (Exception e) {
                PasskeyLogger.error("Passkey.DeserializationError", e);
                return new Struct();
            }
        }
        return new Struct();
    }
    
    /**
     * Get the state as a string value for JSON serialization.
     *
     * @return State value string
     */
    @JsonProperty("state")
    public String getStateValue() {
        return state != null ? state.getValue() : null;
    }
    
    @Override
    public String toString() {
        return "PasskeyState{" +
                "csrfToken='" + (csrfToken != null ? csrfToken.substring(0, Math.min(8, csrfToken.length())) + "..." : "null") + '\'' +
                ", state=" + state +
                ", username='" + username + '\'' +
                ", age=" + getAgeSeconds() + "s" +
                '}';
    }
}
