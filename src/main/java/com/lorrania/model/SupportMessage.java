/*
 * Adds no fields or methods and only declares its own serialVersionUID, so it serializes with
 * SupportTicket's five fields.
 */
package com.lorrania.model;

/**
 * The ticket NewSupportActivity has just opened. SupportMessageActivity reads the "SPP" extra as
 * a SupportTicket, so this is one.
 */
public class SupportMessage extends SupportTicket {
    private static final long serialVersionUID = 1L;
}
