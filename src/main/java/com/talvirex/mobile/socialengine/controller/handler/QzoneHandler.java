package com.talvirex.mobile.socialengine.controller.handler;

/**
 * All behaviour comes from QQBaseHandler.
 */
public class QzoneHandler extends QQBaseHandler {

}
