package com.telmerex.cache;

import java.util.List;

/**
 * The JSON body of a Jolokia exec request that sends a text message to an ActiveMQ destination
 * MBean.
 */
public class ActiveMQRestApiData {

  private final String type = "exec";

  private final String mbean;

  private final String operation = ActiveMQRestApiOperationTypeEnum.SEND_TEXT_MESSAGE.getOperationType();

  private List<String> arguments;

  /**
   * Creates the request data.
   *
   * @param mbean The object name of the destination MBean
   */
  public ActiveMQRestApiData(String mbean) {
    this.mbean = mbean;
  }

  public String getType() {
    return type;
  }

  public String getMbean() {
    return mbean;
  }

  public String getOperation() {
    return operation;
  }

  public List<String> getArguments() {
    return arguments;
  }

  public void setArguments(List<String> arguments) {
    this.arguments = arguments;
  }
}
