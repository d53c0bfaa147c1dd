package com.ixtetia.legee7;

/** Base of the page screens (privacy, web page): the shared activity. */
public class EltadorBaseActivity extends EltadorAppCompatActivity {
}
