package com.dradenix.ase.pool;

parcelable MyMap;
