package com.telmerex.cache;

/**
 * The operation type enum class for activeMQ Rest API
 */
public enum ActiveMQRestApiOperationTypeEnum {

    /**
     * JMX operation signature, with the parameter type given in parentheses.
     */
    SEND_TEXT_MESSAGE("sendTextMessage(java.lang.String)");

    private String operationType;

    ActiveMQRestApiOperationTypeEnum(final String operationType) {
        this.operationType = operationType;
    }

    public String getOperationType() {
        return operationType;
    }
}
