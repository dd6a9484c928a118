package com.ixtafen.ad.card.model;

/**
 * Display options of a card list, kept by the list adapter.
 */
public class CardOptions {
}
