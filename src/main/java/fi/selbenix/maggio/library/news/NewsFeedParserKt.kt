package fi.selbenix.maggio.library.news
