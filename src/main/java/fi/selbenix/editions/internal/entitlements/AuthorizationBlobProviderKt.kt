package fi.selbenix.editions.internal.entitlements
