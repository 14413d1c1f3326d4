package com.dorletec.generator
